package alsario.odps;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class TypesProtos {
    private static Descriptors.FileDescriptor descriptor;

    // Builds the file descriptor from the serialized common/types.proto definition.
    static {
        String[] descriptorData = {"\n\u0012common/types.proto\u0012\u000bapsara.odps*\u0095\u0007\n\u0004Type\u0012\u000b\n\u0007Integer\u0010\u0001\u0012\n\n\u0006Double\u0010\u0002\u0012\n\n\u0006String\u0010\u0003\u0012\f\n\bDatetime\u0010\u0004\u0012\b\n\u0004Bool\u0010\u0005\u0012\u000b\n\u0007Decimal\u0010\u0006\u0012\u0010\n\fArrayInteger\u0010\u0007\u0012\u000f\n\u000bArrayDouble\u0010\b\u0012\u000f\n\u000bArrayString\u0010\t\u0012\u0011\n\rArrayDatetime\u0010\n\u0012\r\n\tArrayBool\u0010\u000b\u0012\u0010\n\fArrayDecimal\u0010\f\u0012\u0015\n\u0011MapIntegerInteger\u0010\r\u0012\u0014\n\u0010MapIntegerDouble\u0010\u000e\u0012\u0014\n\u0010MapIntegerString\u0010\u000f\u0012\u0016\n\u0012MapIntegerDatetime\u0010\u0010\u0012\u0012\n\u000eMapIntegerBool\u0010\u0011\u0012\u0015\n\u0011MapIntegerDecimal\u0010\u0012\u0012\u0014\n\u0010MapStringInteger\u0010\u0013\u0012\u0013\n\u000fMapStringDouble\u0010\u0014\u0012\u0013\n",
                "\u000fMapStringString\u0010\u0015\u0012\u0015\n\u0011MapStringDatetime\u0010\u0016\u0012\u0011\n\rMapStringBool\u0010\u0017\u0012\u0014\n\u0010MapStringDecimal\u0010\u0018\u0012\u0016\n\u0012MapDatetimeInteger\u0010\u0019\u0012\u0015\n\u0011MapDatetimeDouble\u0010\u001a\u0012\u0015\n\u0011MapDatetimeString\u0010\u001b\u0012\u0017\n\u0013MapDatetimeDatetime\u0010\u001c\u0012\u0013\n\u000fMapDatetimeBool\u0010\u001d\u0012\u0016\n\u0012MapDatetimeDecimal\u0010\u001e\u0012\u0015\n\u0011MapDecimalInteger\u0010\u001f\u0012\u0014\n\u0010MapDecimalDouble\u0010 \u0012\u0014\n\u0010MapDecimalString\u0010!\u0012\u0016\n\u0012MapDecimalDatetime\u0010\"\u0012\u0012\n\u000eMapDecimalBool\u0010#\u0012\u0015\n\u0011MapDecimalDecimal\u0010$\u0012\u0007\n\u0003Map\u0010k\u0012\t\n\u0005Array\u0010l\u0012\b\n\u0004Void\u0010m\u0012\u000b\n\u0007Tinyint\u0010n\u0012",
                "\f\n\bSmallint\u0010o\u0012\u0007\n\u0003Int\u0010p\u0012\t\n\u0005Float\u0010q\u0012\b\n\u0004Char\u0010r\u0012\u000b\n\u0007Varchar\u0010s\u0012\b\n\u0004Date\u0010t\u0012\r\n\tTimestamp\u0010u\u0012\n\n\u0006Binary\u0010v\u0012\u0015\n\u0011Interval_day_time\u0010w\u0012\u0017\n\u0013Interval_year_month\u0010x\u0012\n\n\u0006Struct\u0010yB\rB\u000bTypesProtos"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                TypesProtos.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0],
                assigner);
    }

    private TypesProtos() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public enum Type implements ProtocolMessageEnum {
        Integer(0, 1),
        Double(1, 2),
        String(2, 3),
        Datetime(3, 4),
        Bool(4, 5),
        Decimal(5, 6),
        ArrayInteger(6, 7),
        ArrayDouble(7, 8),
        ArrayString(8, 9),
        ArrayDatetime(9, 10),
        ArrayBool(10, 11),
        ArrayDecimal(11, 12),
        MapIntegerInteger(12, 13),
        MapIntegerDouble(13, 14),
        MapIntegerString(14, 15),
        MapIntegerDatetime(15, 16),
        MapIntegerBool(16, 17),
        MapIntegerDecimal(17, 18),
        MapStringInteger(18, 19),
        MapStringDouble(19, 20),
        MapStringString(20, 21),
        MapStringDatetime(21, 22),
        MapStringBool(22, 23),
        MapStringDecimal(23, 24),
        MapDatetimeInteger(24, 25),
        MapDatetimeDouble(25, 26),
        MapDatetimeString(26, 27),
        MapDatetimeDatetime(27, 28),
        MapDatetimeBool(28, 29),
        MapDatetimeDecimal(29, 30),
        MapDecimalInteger(30, 31),
        MapDecimalDouble(31, 32),
        MapDecimalString(32, 33),
        MapDecimalDatetime(33, 34),
        MapDecimalBool(34, 35),
        MapDecimalDecimal(35, 36),
        Map(36, 107),
        Array(37, 108),
        Void(38, 109),
        Tinyint(39, 110),
        Smallint(40, 111),
        Int(41, 112),
        Float(42, 113),
        Char(43, 114),
        Varchar(44, 115),
        Date(45, 116),
        Timestamp(46, 117),
        Binary(47, 118),
        Interval_day_time(48, 119),
        Interval_year_month(49, 120),
        Struct(50, 121);

        public static final int Integer_VALUE = 1;
        public static final int Double_VALUE = 2;
        public static final int String_VALUE = 3;
        public static final int Datetime_VALUE = 4;
        public static final int Bool_VALUE = 5;
        public static final int Decimal_VALUE = 6;
        public static final int ArrayInteger_VALUE = 7;
        public static final int ArrayDouble_VALUE = 8;
        public static final int ArrayString_VALUE = 9;
        public static final int ArrayDatetime_VALUE = 10;
        public static final int ArrayBool_VALUE = 11;
        public static final int ArrayDecimal_VALUE = 12;
        public static final int MapIntegerInteger_VALUE = 13;
        public static final int MapIntegerDouble_VALUE = 14;
        public static final int MapIntegerString_VALUE = 15;
        public static final int MapIntegerDatetime_VALUE = 16;
        public static final int MapIntegerBool_VALUE = 17;
        public static final int MapIntegerDecimal_VALUE = 18;
        public static final int MapStringInteger_VALUE = 19;
        public static final int MapStringDouble_VALUE = 20;
        public static final int MapStringString_VALUE = 21;
        public static final int MapStringDatetime_VALUE = 22;
        public static final int MapStringBool_VALUE = 23;
        public static final int MapStringDecimal_VALUE = 24;
        public static final int MapDatetimeInteger_VALUE = 25;
        public static final int MapDatetimeDouble_VALUE = 26;
        public static final int MapDatetimeString_VALUE = 27;
        public static final int MapDatetimeDatetime_VALUE = 28;
        public static final int MapDatetimeBool_VALUE = 29;
        public static final int MapDatetimeDecimal_VALUE = 30;
        public static final int MapDecimalInteger_VALUE = 31;
        public static final int MapDecimalDouble_VALUE = 32;
        public static final int MapDecimalString_VALUE = 33;
        public static final int MapDecimalDatetime_VALUE = 34;
        public static final int MapDecimalBool_VALUE = 35;
        public static final int MapDecimalDecimal_VALUE = 36;
        public static final int Map_VALUE = 107;
        public static final int Array_VALUE = 108;
        public static final int Void_VALUE = 109;
        public static final int Tinyint_VALUE = 110;
        public static final int Smallint_VALUE = 111;
        public static final int Int_VALUE = 112;
        public static final int Float_VALUE = 113;
        public static final int Char_VALUE = 114;
        public static final int Varchar_VALUE = 115;
        public static final int Date_VALUE = 116;
        public static final int Timestamp_VALUE = 117;
        public static final int Binary_VALUE = 118;
        public static final int Interval_day_time_VALUE = 119;
        public static final int Interval_year_month_VALUE = 120;
        public static final int Struct_VALUE = 121;
        private static Internal.EnumLiteMap<Type> internalValueMap;

        static {
            internalValueMap = new Internal.EnumLiteMap<Type>() {
                public Type findValueByNumber(int number) {
                    return Type.valueOf(number);
                }
            };
        }

        private static final Type[] VALUES = new Type[]{Integer, Double, String, Datetime, Bool, Decimal,
                ArrayInteger, ArrayDouble, ArrayString, ArrayDatetime, ArrayBool, ArrayDecimal, MapIntegerInteger,
                MapIntegerDouble, MapIntegerString, MapIntegerDatetime, MapIntegerBool, MapIntegerDecimal,
                MapStringInteger, MapStringDouble, MapStringString, MapStringDatetime, MapStringBool, MapStringDecimal,
                MapDatetimeInteger, MapDatetimeDouble, MapDatetimeString, MapDatetimeDatetime, MapDatetimeBool,
                MapDatetimeDecimal, MapDecimalInteger, MapDecimalDouble, MapDecimalString, MapDecimalDatetime,
                MapDecimalBool, MapDecimalDecimal, Map, Array, Void, Tinyint, Smallint, Int, Float, Char, Varchar,
                Date, Timestamp, Binary, Interval_day_time, Interval_year_month, Struct};
        private final int index;
        private final int value;

        private Type(int index, int value) {
            this.index = index;
            this.value = value;
        }

        public final int getNumber() {
            return this.value;
        }

        public static Type forNumber(int value) {
            return valueOf(value);
        }

        public static Type valueOf(int value) {
            switch (value) {
                case 1:
                    return Integer;
                case 2:
                    return Double;
                case 3:
                    return String;
                case 4:
                    return Datetime;
                case 5:
                    return Bool;
                case 6:
                    return Decimal;
                case 7:
                    return ArrayInteger;
                case 8:
                    return ArrayDouble;
                case 9:
                    return ArrayString;
                case 10:
                    return ArrayDatetime;
                case 11:
                    return ArrayBool;
                case 12:
                    return ArrayDecimal;
                case 13:
                    return MapIntegerInteger;
                case 14:
                    return MapIntegerDouble;
                case 15:
                    return MapIntegerString;
                case 16:
                    return MapIntegerDatetime;
                case 17:
                    return MapIntegerBool;
                case 18:
                    return MapIntegerDecimal;
                case 19:
                    return MapStringInteger;
                case 20:
                    return MapStringDouble;
                case 21:
                    return MapStringString;
                case 22:
                    return MapStringDatetime;
                case 23:
                    return MapStringBool;
                case 24:
                    return MapStringDecimal;
                case 25:
                    return MapDatetimeInteger;
                case 26:
                    return MapDatetimeDouble;
                case 27:
                    return MapDatetimeString;
                case 28:
                    return MapDatetimeDatetime;
                case 29:
                    return MapDatetimeBool;
                case 30:
                    return MapDatetimeDecimal;
                case 31:
                    return MapDecimalInteger;
                case 32:
                    return MapDecimalDouble;
                case 33:
                    return MapDecimalString;
                case 34:
                    return MapDecimalDatetime;
                case 35:
                    return MapDecimalBool;
                case 36:
                    return MapDecimalDecimal;
                default:
                    switch (value) {
                        case 107:
                            return Map;
                        case 108:
                            return Array;
                        case 109:
                            return Void;
                        case 110:
                            return Tinyint;
                        case 111:
                            return Smallint;
                        case 112:
                            return Int;
                        case 113:
                            return Float;
                        case 114:
                            return Char;
                        case 115:
                            return Varchar;
                        case 116:
                            return Date;
                        case 117:
                            return Timestamp;
                        case 118:
                            return Binary;
                        case 119:
                            return Interval_day_time;
                        case 120:
                            return Interval_year_month;
                        case 121:
                            return Struct;
                        default:
                            return null;
                    }
            }
        }

        public static Internal.EnumLiteMap<Type> internalGetValueMap() {
            return internalValueMap;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(this.index);
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return (Descriptors.EnumDescriptor) TypesProtos.getDescriptor().getEnumTypes().get(0);
        }

        public static Type valueOf(Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return VALUES[desc.getIndex()];
            }
        }
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
