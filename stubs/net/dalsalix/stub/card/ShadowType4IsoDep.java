/*
 * Stands in for the platform's ISO-DEP link to a tag under Robolectric (tests use
 * {@code @Config(shadows = ShadowType4IsoDep.class)}). Robolectric's own IsoDep shadow only
 * replays canned answers and keeps no tag; this one keeps the tag and hands each exchange to the
 * Type4TagStandIn with the tag's id.
 */
package net.dalsalix.stub.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(IsoDep.class)
public class ShadowType4IsoDep extends ShadowIsoDep {

    @RealObject
    private IsoDep realIsoDep;

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        Shadow.invokeConstructor(IsoDep.class, realIsoDep, ClassParameter.from(Tag.class, tag));
    }

    private Type4TagStandIn standIn() throws TagLostException {
        Type4TagStandIn tag = Type4TagStandIn.TAGS.get(Type4TagStandIn.key(realIsoDep.getTag().getId()));
        if (tag == null) throw new TagLostException("no such tag");
        return tag;
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        standIn().connect();
        super.connect();
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return standIn().transceive(data);
    }
}
