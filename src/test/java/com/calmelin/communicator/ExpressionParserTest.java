package com.calmelin.communicator;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpressionParserTest {

    private static String p(String expression, long param) {
        return ExpressionParser.parseExpre(expression, param, ",", (byte) 1);
    }

    @Test
    public void parseExpreRendersEachSegmentKind() {
        // a tag anywhere makes an expression; null and untagged text give null
        assertTrue(ExpressionParser.isExpre("xBITy"));
        assertFalse(ExpressionParser.isExpre("Door"));
        assertNull(p(null, 1));
        assertNull(p("Door", 1));
        // literal, then ENUM with spaces stripped; concat follows every segment
        assertEquals("Door,Opened,", p("Door+ENUM:0=Closed, 1=Op ened", 1));
        // "|" alternatives: selectedIndex picks one, past the end falls back to the first
        assertEquals("Ein,", p("ENUM:1=On|Ein", 1));
        assertEquals("On", ExpressionParser.parseExpre("ENUM:1=On|Ein", 1, "", (byte) 5));
        // a non-numeric key is skipped
        assertEquals("b,", p("ENUM:x=a,1=b", 1));
        // BIT field lookup, flag text, and an empty text that adds no concat to an empty buffer
        assertEquals("Run,", p("BIT4-6:0=Idle,1=Run", 0x14));
        assertEquals("Alarm,", p("BIT2:Alarm", 4));
        assertEquals("", p("BIT2:Alarm", 3));
        // "$" template inside BIT: the placeholder up to the unit suffix takes the field value
        assertEquals("25℃,", p("BIT0-7:$℃", 0x119));
        assertEquals("T25,", p("BIT0-7:T$", 25));
        // a "$" segment is replaced whole; BIT wins over "$" in one segment
        assertEquals("Temp,300,", p("Temp+x$y", 300));
        assertEquals("3,", p("BIT0-1:$", 7));
    }

    @Test
    public void parseExpreFailsWholeOnABadSegment() {
        assertNull(p("Door+ENUM:0=Closed", 1));      // no key matches
        assertNull(p("ENUM:1=a:b", 1));              // colon split is not two parts
        assertNull(p("Door+BIT3", 8));               // BIT without its text
        assertNull(p("BITx:On", 1));                 // bad bit position
        assertNull(p("BIT0-7:℃$", 25));              // suffix before the placeholder
    }

    @Test
    public void parseExpreListGivesOneItemPerResultAndSkipsBadSegments() {
        assertNull(ExpressionParser.parseExpreList("Door", 1, (byte) 0));
        List<ExpreItem> items = ExpressionParser.parseExpreList(
                "Mode+ENUM:276=A,276=B|C,7=D+ENUM:1:2+BIT4-6:0=Idle,1=Run|Go+BIT8:Alarm+BIT0:Off+BIT5+BITx:y+$",
                0x114, (byte) 1);
        StringBuilder sb = new StringBuilder();
        for (ExpreItem item : items)
            sb.append(item.text).append('/').append(item.bitPos).append('/').append(item.value).append(' ');
        assertEquals("Mode/0/20 A/0/20 C/0/20 Go/4/1 Alarm/8/1 /0/0 /0/20 ", sb.toString());
    }
}
