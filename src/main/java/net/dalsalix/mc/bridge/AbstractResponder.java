/*
 * Supplies default CommandContext behaviour by funnelling the convenience overloads into the
 * abstract ones. Errors are reduced to a descriptor or a message, first-object reads use index 0,
 * and notifications are sent as a kept-open ok result. Plain ok calls pass keepOpen false.
 */
package net.dalsalix.mc.bridge;

import java.lang.reflect.Type;
import java.util.List;

import net.dalsalix.mc.error.ServiceException;
import net.dalsalix.mc.cdv.model.NotificationResult;

public abstract class AbstractResponder implements CommandContext {
    @Override
    public void error(Exception ex) {
        // A ServiceException is reported through its descriptor, and any other exception through
        // its message string.
        if (ex instanceof ServiceException) {
            error((ServiceException) ex);
        } else {
            error(ex.getMessage());
        }
    }

    public void error(ServiceException error) {
        error(error.getDescriptor());
    }

    @Override
    public <T> T getFirstObject(Class<T> clazz) {
        return getObject(0, clazz);
    }

    public <T> T getFirstObject(Type type) {
        return getObject(0, type);
    }

    @Override
    public void notify(String key, Object obj) {
        ok(new NotificationResult(key, obj), true);
    }

    @Override
    public void ok() {
        ok(false);
    }

    @Override
    public void ok(Object result)
    {
        ok(result, false);
    }

    @Override
    public void ok(List<? extends Object> results)
    {
        ok(results, false);
    }
}
