/*
 * Describes one command from the web layer: typed access to its positional arguments, and the ways
 * to answer it. It can be answered with an error, with ok overloads that take a keepOpen flag, or
 * with named notifications.
 */
package net.dalsalix.mc.bridge;

import java.lang.reflect.Type;
import java.util.List;

public interface CommandContext {
    <T> T getObject(int index, Type objectType);
    <T> T getObject(int index, Class<T> objectType);
    <T> T getFirstObject(Class<T> objectType);
    void waitResult();
    void error(Exception ex);
    void error(String errorCode);
    void error(Object errorCode);
    void ok(List<? extends Object> results, boolean keepOpen);
    void ok(Object result, boolean keepOpen);
    void ok(boolean keepOpen);
    void ok();
    void ok(List<? extends Object> results);
    void ok(Object result);
    void notify(String name, Object key);
}
