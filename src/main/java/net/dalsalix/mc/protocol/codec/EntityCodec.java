/*
 * Encodes a BaseMessage as a flags byte, a var-byte type id, the message's data bytes when
 * present, and a type-specific payload when present. EntityType ties each id to one concrete
 * message class and an optional Writer2. writeBody finds the type by the message's exact class and
 * runs its writer into a scratch buffer, and only then sets the flags from what came out. The
 * per-type writers end in overloaded writeEntity methods that lay out short fixed or flag-led byte
 * sequences. Decoding is not supported.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.dalsalix.mc.m.message.BaseMessage;
import net.dalsalix.mc.m.message.ExtendedDataEntity;
import net.dalsalix.mc.m.message.PayloadMessage;
import net.dalsalix.mc.m.message.RecordsEnvelope;
import net.dalsalix.mc.m.message.SignedPayload;
import net.dalsalix.mc.m.message.TaggedMessage;
import net.dalsalix.mc.m.message.TimestampedMessage;
import net.dalsalix.mc.m.message.TypeEightEntity;
import net.dalsalix.mc.m.message.TypeElevenEntity;
import net.dalsalix.mc.m.message.TypeFiveEntity;
import net.dalsalix.mc.m.message.TypeFourEntity;
import net.dalsalix.mc.m.message.TypeFourteenEntity;
import net.dalsalix.mc.m.message.TypeNineEntity;
import net.dalsalix.mc.m.message.TypeOneEntity;
import net.dalsalix.mc.m.message.TypeSixEntity;
import net.dalsalix.mc.m.message.TypeSixtyFiveEntity;
import net.dalsalix.mc.m.message.TypeTenEntity;
import net.dalsalix.mc.m.message.TypeThirteenEntity;
import net.dalsalix.mc.m.message.TypeThreeEntity;
import net.dalsalix.mc.m.message.TypeTwelveEntity;
import net.dalsalix.mc.m.message.TypeTwoEntity;

public class EntityCodec extends Serializer<BaseMessage> {

    /**
     * Registry entry that pairs a numeric type id with the message class it encodes and the writer
     * for its payload; a null writer means that type never carries a payload.
     */
    public static class EntityType {
        private final int typeId;
        private final Class<? extends BaseMessage> entityClass;
        private final Writer2 writer;
        public static final EntityType TYPE_1 = new EntityType(1, TypeOneEntity.class, null);
        public static final EntityType TYPE_2 = new EntityType(2, TypeTwoEntity.class, null);
        public static final EntityType TYPE_3 = new EntityType(3, TypeThreeEntity.class, null);
        public static final EntityType TYPE_4 = new EntityType(4, TypeFourEntity.class, null);
        public static final EntityType TYPE_5 = new EntityType(5, TypeFiveEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write5(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_6 = new EntityType(6, TypeSixEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write6(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_7 = new EntityType(7, RecordsEnvelope.class, null);
        public static final EntityType TYPE_8 = new EntityType(8, TypeEightEntity.class, null);
        public static final EntityType TYPE_9 = new EntityType(9, TypeNineEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write9(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_10 = new EntityType(10, TypeTenEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write10(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_11 = new EntityType(11, TypeElevenEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write11(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_12 = new EntityType(12, TypeTwelveEntity.class, null);
        public static final EntityType TYPE_13 = new EntityType(13, TypeThirteenEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write13(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_14 = new EntityType(14, TypeFourteenEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write14(ew, protocolVersion, entity);
        });
        public static final EntityType TYPE_65 = new EntityType(65, TypeSixtyFiveEntity.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> {
            write65(ew, protocolVersion, entity);
        });
        // The lock's time and firmware commands (start, chunk, finish).
        public static final EntityType TYPE_15 = new EntityType(15, TimestampedMessage.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> ew.writeTimestamp(((TimestampedMessage) entity).getTimestamp()));
        /**
         * Each of these three writers emits one byte array taken from the message through
         * writeBytes.
         */
        public static final EntityType TYPE_16 = new EntityType(16, TaggedMessage.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> ew.writeBytes(((TaggedMessage) entity).getTag()));
        public static final EntityType TYPE_17 = new EntityType(17, PayloadMessage.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> ew.writeBytes(((PayloadMessage) entity).getPayload()));
        public static final EntityType TYPE_18 = new EntityType(18, SignedPayload.class, (PacketWriter ew, int protocolVersion, BaseMessage entity) -> ew.writeBytes(((SignedPayload) entity).getSignature()));
        /**
         * forClass searches only this array, so a type missing from it cannot be encoded.
         */
        public static final EntityType[] TYPES = {TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5, TYPE_6, TYPE_7, TYPE_8, TYPE_9, TYPE_10, TYPE_11, TYPE_12, TYPE_13, TYPE_14, TYPE_15, TYPE_16, TYPE_17, TYPE_18, TYPE_65};

        private EntityType(int typeId, Class<? extends BaseMessage> entityClass, Writer2 writer) {
            this.typeId = typeId;
            this.entityClass = entityClass;
            this.writer = writer;
        }

        /**
         * Each writeN helper casts the message to its type and calls the writeEntity overload that
         * the compiler picks for that cast; only write65 passes the protocol version on.
         */
        private static void write65(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, protocolVersion, (TypeSixtyFiveEntity) entity);
        }

        private static void write14(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeFourteenEntity) entity);
        }

        private static void write13(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeThirteenEntity) entity);
        }

        private static void write11(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeElevenEntity) entity);
        }

        private static void write10(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeTenEntity) entity);
        }

        private static void write9(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeNineEntity) entity);
        }

        private static void write6(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeSixEntity) entity);
        }

        private static void write5(PacketWriter ew, int protocolVersion, BaseMessage entity) throws IOException {
            writeEntity(ew, (TypeFiveEntity) entity);
        }

        public int typeId() {
            return this.typeId;
        }

        public EntityCodec.Writer2 getWriter() {
            return this.writer;
        }

        /**
         * Matches by class identity rather than instanceof, so a subclass of a registered class is
         * not found; returns null when nothing matches.
         */
        public static EntityCodec.EntityType forClass(Class<? extends BaseMessage> entityClass) {
            for (EntityType t : TYPES) {
                if (t.entityClass == entityClass) {
                    return t;
                }
            }

            return null;
        }
    }

    /**
     * Payload writer for one entity type; it receives the scratch writer, the codec's version and
     * the message.
     */
    public interface Writer2 {
        void write(PacketWriter writer, int protocolVersion, BaseMessage entity) throws IOException;
    }

    /**
     * Protocol version given at construction; writeBody passes this value, not its own version
     * argument, to the per-type writers, so it alone decides version-dependent layouts such as
     * type 65.
     */
    private final int version;

    public EntityCodec(int version) {
        this.version = version;
    }

    /**
     * Needs the message's exact class to be registered, because the looked-up type is used without
     * a null check. The payload is first written into its own buffer so that its emptiness can set
     * the flags before anything reaches the real writer.
     */
    @Override
    protected void writeBody(PacketWriter writer, BaseMessage entity, int protocolVersion) throws IOException {
        EntityCodec.EntityType entityType = EntityCodec.EntityType.forClass(entity.getClass());
        EntityCodec.Writer2 writer2 = entityType.getWriter();
        byte[] payload = null;
        if (writer2 != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PacketWriter entityWriter = new PacketWriter(out);
            writer2.write(entityWriter, this.version, entity);
            payload = out.toByteArray();
        }

        boolean hasPayload = payload != null && payload.length > 0;
        boolean hasKeyRef = entity.getData() != null && entity.getData().length > 0;
        // Flag value 2 marks a payload and value 1 marks data. For example, a TypeTenEntity with
        // value 3 and no data gives flags 2, type 10, then the payload through writeBytes.
        writer.writeByte((byte) ((hasPayload ? 2 : 0) | (hasKeyRef ? 1 : 0)));
        writer.writeVarByte((byte) entityType.typeId());
        if (hasKeyRef) {
            writer.writeBytes(entity.getData());
        }

        if (hasPayload) {
            writer.writeBytes(payload);
        }

    }



    /**
     * Writes a capability byte with bit 1 set when a value is present and bit 2 set at version 52
     * or higher, then the value byte if bit 1 is set. For example, value 7 at version 60 gives 3
     * then 7. No value at version 40 gives a lone 0, which writeBody still counts as a payload
     * because it is one byte long.
     */
    private static void writeEntity(PacketWriter writer, int protocolVersion, TypeSixtyFiveEntity entity) throws IOException {
        int capFlags = 0;
        if (entity.getValue() != null) {
            capFlags |= 1;
        }

        if (protocolVersion >= 52) {
            capFlags |= 2;
        }

        writer.writeByte((byte) capFlags);
        if ((capFlags & 1) != 0) {
            writer.writeByte((byte) entity.getValue().intValue());
        }

    }

    /**
     * The flag byte is 2 or 3: value 2 is always set, and value 1 marks additional data, which
     * follows the code and value bytes.
     */
    private static void writeEntity(PacketWriter writer, ExtendedDataEntity entity) throws IOException {
        byte[] additionalData = entity.getAdditionalData();
        writer.writeByte((byte) ((additionalData == null ? 0 : 1) | 2));
        writer.writeByte(entity.getCode());
        writer.writeByte(entity.getValue());
        if (additionalData != null) {
            writer.writeBytes(additionalData);
        }

    }

    private static void writeEntity(PacketWriter writer, TypeTenEntity entity) throws IOException {
        writer.writeByte(entity.getValue());
    }

    private static void writeEntity(PacketWriter writer, TypeElevenEntity entity) throws IOException {
        writer.writeByte(entity.getValue());
    }

    /**
     * Kinds 1 to 3 pass into the low bits unchanged; any other kind throws
     * UnsupportedOperationException before anything is written.
     */
    private static void writeEntity(PacketWriter writer, TypeSixEntity entity) throws IOException {
        byte initial;
        switch (entity.getKind()) {
            case 1:
                initial = 1;
                break;
            case 2:
                initial = 2;
                break;
            case 3:
                initial = 3;
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // Bit 16 means an explicit count byte follows, and its absence implies a count of 1. For
        // example, kind 2 with count 5 gives 0x12 then 5. The count is cast to a byte, so only its
        // low 8 bits are kept.
        initial = (byte) (initial | (entity.getCount() == 1 ? 0 : 16));
        writer.writeByte(initial);
        if ((initial & 16) != 0) {
            writer.writeByte((byte) entity.getCount());
        }

    }

    private static void writeEntity(PacketWriter writer, TypeNineEntity entity) throws IOException {
        writer.writeByte(entity.getValue());
    }

    /**
     * A zero byte comes before the value.
     */
    private static void writeEntity(PacketWriter writer, TypeFiveEntity entity) throws IOException {
        writer.writeByte((byte) 0);
        writer.writeByte(entity.getValue());
    }

}
