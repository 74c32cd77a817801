/*
 * Converts a byte count into a value in 1024-scaled units plus a fraction in thousandths, for
 * display. of divides until the value fits in the requested number of decimal digits, and ofExact
 * divides a fixed number of times. formatNumber then shows more decimals the fewer integer digits
 * the value has.
 */
package com.selrerix.tapeer.torrent.utils;

public class FileSize {
    private final static String[] UNITS = { "b", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb" };

    final long bytes, displayValue, remainder;
    final int unitIndex;

    private FileSize(long bytes, int digits) {
        this.bytes = bytes;
        
        long remainder = 0;
        int index = 0;
        
        long border = (long) Math.pow(10, digits);
        long full = bytes;
        
        // Each step records the fraction lost by that division in thousandths, so only the last
        // step's remainder survives. For of(1536, 3): 1536 > 1000, so remainder = 1500 - 1000 =
        // 500 and the result is 1 Kb.
        while (bytes > border && index < UNITS.length - 1) {
            remainder = ((full * 1000l) / 1024) - ((full / 1024) * 1000l);
            
            bytes /= 1024;
            index++;
            full /= 1024;
        }

        this.displayValue = bytes;
        this.remainder = remainder;
        this.unitIndex = index;
    }

    private FileSize(long bytes, int unit, boolean exact) {
        this.bytes = bytes;
        
        int index = 0;
        long remainder = 0;
        long full = bytes;
        
        // Stops after exactly unit divisions, or at the largest unit when unit lies beyond it.
        while (index != unit && index < UNITS.length - 1) {
            remainder = ((full * 1000l) / 1024) - ((full / 1024) * 1000l);
            
            bytes /= 1024;
            index++;
            full /= 1024;
        }

        this.displayValue = bytes;
        this.remainder = remainder;
        this.unitIndex = index;
    }

    public static FileSize of(long bytes, int digits) {
        return new FileSize(bytes, digits);
    }

    public static String unitName(int index) {
        return UNITS[index];
    }

    public static FileSize ofExact(long bytes, int unit) {
        return new FileSize(bytes, unit, true);
    }

    public long getValue() {
        // Negative inputs display as 0.
        return (displayValue >= 0) ? displayValue : 0;
    }

    public String format() {
        if (displayValue < 0) {
            return formatNumber();
        } else {
            // Plain byte counts go through toString, for example "512 b".
            return unitIndex == 0 ? this.toString() : formatNumber() + " " + this.getUnit();
        }
    }

    public String formatNumber() {
        if (displayValue < 0) {
            return "0";
        } else if (this.unitIndex == 0) {
            return String.valueOf(this.getValue());
        } else {
            // digits starts at 2 and loses one for each extra integer digit, so one-digit values
            // get two decimals, two-digit values one, and larger values none. Value 1 with
            // remainder 500 gives "1.50", and with remainder 45 gives "1.04".
            int digits = 2;
            
            long n = displayValue;
            while (true) {
                n /= 10;
                if (n > 0)
                    digits--;
                else
                    break;
            }
            
            switch (digits) {
                case 2:
                    return remainder > 99 ?
                            String.valueOf(this.displayValue) + "." + String.valueOf(remainder / 10) :
                                remainder > 9 ?
                                        String.valueOf(this.displayValue) + ".0" + String.valueOf(remainder / 10) :
                                            String.valueOf(this.displayValue) + ".00";
                case 1:
                    return remainder > 99 ?
                            String.valueOf(this.displayValue) + "." + String.valueOf(remainder / 100) :
                                String.valueOf(this.displayValue) + ".0";
                default:
                    return String.valueOf(this.displayValue);
            }
        }
    }

    public String getUnit() {
        return UNITS[this.unitIndex];
    }

    public int getUnitIndex() {
        return this.unitIndex;
    }

    @Override
    public String toString() {
        return this.getValue() + " " + this.getUnit();
    }
}
