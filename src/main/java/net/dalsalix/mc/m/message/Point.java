/*
 * A numeric value paired with a Unit. Unit is a closed set of six constants, each with a display
 * symbol and a numeric code, and fromCode maps a code back to its constant.
 */
package net.dalsalix.mc.m.message;

public class Point
{
    private Unit unit;
    
    private double value;



    public Point (Unit unit, double value)
    {
        this.unit = unit;
        this.value = value;
    }


    
    public Unit getUnit()
    {
        return unit;
    }


    
    public double getValue()
    {
        return value;
    }



    public static class Unit
    {
        public static final Unit VOLT = new Unit("V", 0x00);
        public static final Unit CELSIUS = new Unit("\u00b0C", 0x01);
        public static final Unit UNIT_2 = new Unit("", 0x02);
        public static final Unit UNIT_3 = new Unit("", 0x03);
        public static final Unit UNIT_4 = new Unit("", 0x04);
        public static final Unit UNIT_128 = new Unit("", 0x80);

        /**
         * The order here differs from code order, but every code is unique, so fromCode returns
         * the same result whatever the order.
         */
        public static final Unit[] units = {
            VOLT,
            UNIT_2,
            CELSIUS,
            UNIT_3,
            UNIT_4,
            UNIT_128
        };

        private final String symbol;

        private final int code;



        private Unit (String symbol, int code)
        {
            this.symbol = symbol;
            this.code = code;
        }


        
        /**
         * A linear search by code. For example, 0x80 gives UNIT_128, while 0x05 matches nothing
         * and returns null, so callers must handle null.
         */
        public static Unit fromCode (int code)
        {
            for (Unit unit: units)
            {
                if (unit.code == code)
                {
                    return unit;
                }
            }
            return null;
        }

      

        public final int getCode()
        {
            return code;
        }
    }
}
