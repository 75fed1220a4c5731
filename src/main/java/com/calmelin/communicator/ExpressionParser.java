/*
 * Turns compact display expressions into text for a numeric value param. An expression is split on
 * '+' into segments, and each segment is classed by the first of the tags ENUM, BIT or $ it
 * contains; a segment with no tag is literal text. parseExpre joins the resolved texts into one
 * string, using findEnumValue for ENUM lookups and parseBitValue for bit fields. parseExpreList
 * repeats the same parsing inline and returns one ExpreItem per segment. Both strip every space
 * first and use selectedIndex to choose among '|'-separated alternatives.
 */
package com.calmelin.communicator;

import android.util.Log;

import com.calmelin.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParser {
    /**
     * Gates only the Log.d calls; the FileLogger calls are unconditional.
     */
    private static final boolean debug = DebugFlags.debug;
    /**
     * parseBitValue checks these in this order, and the first suffix found in the text marks where
     * a $ placeholder ends.
     */
    private static final String[] unitSuffixes = new String[]{"%", "°C", "°F", "℃"};
    /**
     * Order matters: a segment is classed by the first tag it contains, so a segment holding both
     * BIT and $ is a BIT segment, and ENUM wins over both.
     */
    private static final String[] expreTags = new String[]{"ENUM", "BIT", "$"};

    /**
     * Resolves an "ENUM:key=text,..." segment, e.g. "ENUM:0=Off,1=On" with param 1 yields "On".
     * Returns the text of the first entry whose integer key equals param, or null when the segment
     * has more or fewer than one ':' or no key matches.
     */
    private static String findEnumValue(String expression, long param) {
        String[] exp = expression.split(":");
        if (exp.length != 2) {
            if (debug) Log.d("StrExpreHelper", "ParseEnumExpre,expression error");
            return null;
        } else {
            String[] params = exp[1].split(",");

            for(int i = 0; i < params.length; ++i) {
                String[] item = params[i].split("=");
                if (item.length != 2 && debug) {
                    Log.d("StrExpreHelper", "ParseEnumExpre,expression error");
                }

                // A key that is not an integer throws here; the exception is printed and the scan
                // moves on to the next entry.
                try {
                    if (Integer.parseInt(item[0]) == param) {
                        return item[1];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (debug)
                Log.d("StrExpreHelper", "ParseEnumExpre,invalid param");
            return null;
        }
    }

    /**
     * Returns null if the expression has no tag or any ENUM or BIT segment fails to resolve.
     * concat is appended after each piece once something is in the buffer, so the result ends with
     * concat. E.g. "ENUM:0=Off,1=On+BIT0:Fault" with param 1 and concat "," gives "On,Fault,".
     */
    public static String parseExpre(String expression, long param, String concat, byte selectedIndex) {
        if (expression != null && isExpre(expression)) {
            // Spaces inside literal and mapped texts are stripped too, so no displayed text can
            // contain a space.
            if (expression.contains(" "))
                expression = removeAll(expression, " ");

            String intVal = "";
            StringBuffer exprBuf = new StringBuffer();
            // '+' always separates segments, so no text can contain a plus sign.
            String[] expressions = expression.split("[+]");

            String item;
            String[] enumStr;
            for(int i = 0; i < expressions.length; ++i) {
                int type;
                // Leaves type at the index of the first tag found in the segment, or at
                // expreTags.length when it has none.
                for(type = 0; type < expreTags.length && !expressions[i].contains(expreTags[type]); ++type) {
                }

                if (type < expreTags.length) {
                    switch(type) {
                        case 0:
                            intVal = findEnumValue(expressions[i], param);
                            if (intVal == null) {
                                return null;
                            }

                            // A '|'-separated text holds alternatives; selectedIndex picks one,
                            // and an index past the end falls back to the first.
                            if (intVal.contains("|")) {
                                enumStr = intVal.split("\\|");
                                if (selectedIndex < enumStr.length) {
                                    item = enumStr[selectedIndex];
                                } else {
                                    item = enumStr[0];
                                }

                                intVal = item;
                            }

                            exprBuf.append(intVal);
                            if (exprBuf.length() != 0) {
                                exprBuf.append(concat);
                            }
                            break;
                        case 1:
                            intVal = parseBitValue(expressions[i], param);

                            if (intVal == null) {
                                return null;
                            }

                            if (intVal.contains("|")) {
                                enumStr = intVal.split("\\|");
                                if (selectedIndex < enumStr.length) {
                                    item = enumStr[selectedIndex];
                                } else {
                                    item = enumStr[0];
                                }

                                intVal = item;
                            }

                            exprBuf.append(intVal);
                            if (exprBuf.length() != 0) {
                                exprBuf.append(concat);
                            }
                            break;
                        case 2:
                            // The whole segment becomes the decimal param, so any text around $ is
                            // dropped, unlike the $ handling inside BIT segments.
                            intVal = String.valueOf(param);
                            exprBuf.append(intVal);
                            if (exprBuf.length() != 0)
                                exprBuf.append(concat);
                            break;
                    }
                } else {
                    exprBuf.append(expressions[i]);
                    if (exprBuf.length() != 0) {
                        exprBuf.append(concat);
                    }
                }
            }

            return exprBuf.toString();
        } else {
            if (debug) Log.d("StrExpreHelper", "ParseExpre, expression error");
            return null;
        }
    }

    /**
     * Deletes every occurrence of where by cutting out the first match repeatedly until indexOf
     * finds none; null input gives null.
     */
    private static String removeAll(String origin, String where) {
        if (origin == null)
            return null;

        String result = origin;

        do {
            int blankAt = result.indexOf(where);

            if (blankAt != -1)
                result = result.substring(0, blankAt) + result.substring(blankAt + where.length());
            else
                break;
        }
        while (true);

        return result;
    }

    /**
     * Parses like parseExpre but returns one ExpreItem per resolved segment instead of a joined
     * string. It returns null only when the expression has no tag; malformed segments are logged
     * and skipped instead of failing the whole call.
     */
    public static List<ExpreItem> parseExpreList(String expression, long param, byte selectedIndex) {
        if (expression == null || !isExpre(expression)) {
            if (debug) {
                Log.d("StrExpreHelper", "ParseExpre, expression error");
            }

            return null;
        }

        if (expression.contains(" "))
            expression = removeAll(expression, " ");

        List<ExpreItem> list = new ArrayList();
        String[] expressions = expression.split("[+]");


        for (int i = 0; i < expressions.length; ++i) {
            int type;
            for (type = 0; type < expreTags.length && !expressions[i].contains(expreTags[type]); ++type) {
            }

            if (type < expreTags.length) {
                switch (type) {
                    case 0: {
                        String[] exp = expressions[i].split(":");
                        if (exp.length != 2) {
                            if (debug)
                                Log.d("StrExpreHelper", "ParseEnumExpre,expression error");
                            break;
                        } else {
                            String[] params = exp[1].split(",");

                            // Unlike findEnumValue, every entry whose key equals param adds an
                            // item, so a repeated key yields several items and no match adds none.
                            for (int k = 0; k < params.length; ++k) {
                                String[] item = params[k].split("=");
                                if (item.length != 2) {
                                    if (debug)
                                        Log.d("StrExpreHelper", "ParseEnumExpre,expression error");
                                    continue;
                                }

                                try {
                                    int item_value = Integer.parseInt(item[0]);
                                    if (item_value == param) {
                                        String itemStr = item[1];
                                        if (itemStr.contains("|")) {
                                            String[] energyItems = itemStr.split("\\|");
                                            if (selectedIndex < energyItems.length) {
                                                itemStr = energyItems[selectedIndex];
                                            } else {
                                                itemStr = energyItems[0];
                                            }
                                        }
                                        // Only the low 8 bits of the key are kept, e.g. key 300 is
                                        // stored as 44.
                                        list.add(new ExpreItem(itemStr, (byte) 0, (byte) (item_value & 0xFF)));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        try {
                            // Stays empty when no mapping matches or a single flag bit is clear;
                            // an item is still added with that empty text.
                            String itemStr = "";
                            // Removes every "BIT", including any inside the text part.
                            String bitExpre = removeAll(expressions[i], "BIT");
                            String[] parsed_str = bitExpre.split(":");
                            if (parsed_str.length != 2) {
                                FileLogger.log("StrExpreHelper", "ParseBitExpre,expression lack param");
                                break;
                            }

                            /** parse bit position */
                            byte bitPos = 0;
                            byte bitCount = 1;
                            if (parsed_str[0].contains("-")) {
                                String[] bitMeta = parsed_str[0].split("-");
                                // A range "a-b" covers bits a through b inclusive, e.g. "4-5"
                                // gives bitPos 4 and bitCount 2.
                                bitCount = (byte) (Integer.parseInt(bitMeta[1]) - Integer.parseInt(bitMeta[0]) + 1);
                                bitPos = (byte) Integer.parseInt(bitMeta[0]);
                            } else {
                                bitPos = (byte) Integer.parseInt(parsed_str[0]);
                            }

                            long mask = 0;
                            // Builds bitCount low one-bits with int shifts, then moves them up to
                            // bitPos.
                            for (int byteIndex = 0; byteIndex < bitCount; byteIndex++) {
                                mask |= 1 << byteIndex;
                            }
                            mask <<= bitPos;
                            // E.g. bits 4-5 with param 0x20: the mask is 0x30, 0x20 & 0x30 is
                            // 0x20, and shifting right by 4 gives 2.
                            long maskedValue = (param & mask) >> bitPos;

                            /** parse bit msg (verbose text) */
                            if (parsed_str[1].contains("=")) {
                                String[] bitValue = parsed_str[1].split(",");
                                for (int bitTypeIndex = 0; bitTypeIndex < bitValue.length; bitTypeIndex++) {
                                    String[] value = bitValue[bitTypeIndex].split("=");
                                    if (value.length != 2) {
                                        continue;
                                    }
                                    // The first key equal to the field value wins. Entries without
                                    // exactly one '=' are skipped, and a non-numeric key drops the
                                    // whole segment through the catch below.
                                    if (maskedValue == Integer.valueOf(value[0])) {
                                        itemStr = value[1];
                                        break;
                                    }
                                }
                            } else {
                                // Without mappings the text is a flag label, used only when the
                                // field is non-zero; this list form does no $ substitution.
                                if (maskedValue != 0) {
                                    itemStr = parsed_str[1];
                                }
                            }

                            if (itemStr.contains("|")) {
                                String[] energyItems = itemStr.split("\\|");
                                if (selectedIndex < energyItems.length) {
                                    itemStr = energyItems[selectedIndex];
                                } else {
                                    itemStr = energyItems[0];
                                }
                            }

                            list.add(new ExpreItem(itemStr, bitPos, (byte) maskedValue));

                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.log("StrExpreHelper", "on ParseBitExpre exception,expression error");
                        }
                        break;
                    }
                    case 2:
                        // A $ segment carries no text, only the low byte of param.
                        list.add(new ExpreItem( "", (byte) 0, (byte) param));
                        break;
                }
            } else {
                // Untagged text is kept as it is, paired with the low byte of param.
                list.add(new ExpreItem(expressions[i], (byte) 0, (byte) param));
            }
        }

        return list;
    }

    /**
     * Returns true when any tag occurs anywhere in the string, even inside text.
     */
    public static boolean isExpre(String exp) {
        boolean result = false;

        for(int i = 0; i < expreTags.length; ++i) {
            if (exp.contains(expreTags[i])) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Resolves a "BIT<pos>:<text>" or "BIT<from>-<to>:<text>" segment to text for the extracted
     * field value. The text can map values ("0=Low,1=High"), embed the value at a $ placeholder,
     * or be a flag label. Returns "" when nothing applies and null for a malformed segment.
     */
    private static String parseBitValue(String expression, long param) {
        try {
            String[] exp = removeAll(expression, "BIT").split(":");
            // Only one ':' is allowed, so the text part cannot itself contain a colon.
            if (exp.length != 2) {
                FileLogger.log("StrExpreHelper", "ParseBitExpre,expression lack param");
                return null;
            } else {
                byte bitPos = 0;
                byte bitCount = 1;
                if (exp[0].contains("-")) {
                    String[] pos = exp[0].split("-");
                    bitCount = (byte) (Integer.parseInt(pos[1]) - Integer.parseInt(pos[0]) + 1);
                    bitPos = (byte) Integer.parseInt(pos[0]);
                } else {
                    bitPos = (byte) Integer.parseInt(exp[0]);
                }

                long mask = 0;
                for (int i = 0; i < bitCount; ++i) {
                    mask |= 1 << i;
                }

                mask <<= bitPos;
                // From here on, param holds the extracted field value.
                param = (param & mask) >> bitPos;
                if (exp[1].contains("=")) {
                    String[] values = exp[1].split(",");

                    for (int i = 0; i < values.length; ++i) {
                        String[] value = values[i].split("=");
                        if (value.length == 2) {
                            if (param == Integer.valueOf(value[0]).longValue()) {
                                return value[1];
                            }
                        }
                    }
                } else {
                    // E.g. "BIT0-7:$%" with param 42: the first suffix found is "%", the
                    // placeholder is "$" up to it, and the result is "42%".
                    if (exp[1].contains("$")) {
                        int i;
                        for (i = 0; i < unitSuffixes.length; ++i) {
                            if (exp[1].contains(unitSuffixes[i])) {
                                break;
                            }
                        }
                        // no unit suffix found
                        if (i == unitSuffixes.length) {
                            i = -1;
                        }

                        int index_s = exp[1].indexOf("$");
                        String splited_str;
                        if (i != -1) {
                            int index_e = exp[1].indexOf(unitSuffixes[i]);
                            splited_str = exp[1].substring(index_s, index_e);
                        } else {
                            // With no suffix, the placeholder runs from $ to the end, so any text
                            // after $ is replaced too.
                            splited_str = exp[1].substring(index_s);
                        }

                        // replace swaps every occurrence of the placeholder text, not only the
                        // first.
                        return exp[1].replace(splited_str, String.valueOf(param));
                    }

                    if (param != 0) {
                        return exp[1];
                    }
                }

                // Reached when no mapping matches or a label's field is zero; parseExpre then
                // appends an empty piece.
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.log("StrExpreHelper", "on ParseBitExpre exception,expression error");
            return null;
        }
    }
}
