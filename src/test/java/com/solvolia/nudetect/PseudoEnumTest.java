/*
 * Checks the same contract for every pseudo-enum type through one generic helper. A known wire
 * code maps to a registered constant both ways. fromString refuses an unknown code, while
 * fromObject turns it into a new value that is not registered. toString on a constant gives its
 * wire code, and constants of different types with the same code stay unequal.
 */
package com.solvolia.nudetect;

import static org.junit.Assert.*;

import com.solvolia.nudetect.internal.Action;
import com.solvolia.nudetect.internal.IFunction;
import com.solvolia.nudetect.internal.StatusMsg;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class PseudoEnumTest {

    @Test
    public void pseudoEnumsConvertAndRegister() {
        check(StatusMsg::fromString, StatusMsg::fromObject, StatusMsg.values(), "JSON decode failure.");
        check(Action::fromString, Action::fromObject, Action.values(), "init");
        check(WhitelistStatusSource::fromString, WhitelistStatusSource::fromObject, WhitelistStatusSource.values(), "03");
        check(TransactionStatus::fromString, TransactionStatus::fromObject, TransactionStatus.values(), "Y");
        check(ErrorCode::fromString, ErrorCode::fromObject, ErrorCode.values(), "403");
        check(ErrorComponent::fromString, ErrorComponent::fromObject, ErrorComponent.values(), "S");
        check(MsgType::fromString, MsgType::fromObject, MsgType.values(), "Erro");
        check(MessageVersionType::fromString, MessageVersionType::fromObject, MessageVersionType.values(), "2.1.0");
        check(BooleanYesNo::fromString, BooleanYesNo::fromObject, BooleanYesNo.values(), "Y");
        // Two types share a code here ("C" for CHALLENGE_REQUIRED and THREEDS_SDK), so each code
        // only needs to be unique within its own type.
        assertEquals("[Y, C, N, 403, S, C, ARes, Erro, 2.1.0, Y]", Arrays.asList(TransactionStatus.SUCCESS,
                TransactionStatus.CHALLENGE_REQUIRED, TransactionStatus.NOT_AUTHENTICATED, ErrorCode.TRANSIENT_SYSTEM_FAILURE,
                ErrorComponent.THREEDS_SERVER, ErrorComponent.THREEDS_SDK, MsgType.A_RES, MsgType.ERRO,
                MessageVersionType.V2_1_0, BooleanYesNo.YES).toString());
        // Both print "Y", but equality also depends on the type.
        assertNotEquals(TransactionStatus.SUCCESS, BooleanYesNo.YES);
    }

    /**
     * known must be a code each type registers; "42" must be unknown to every type checked.
     */
    private static <T> void check(IFunction<String, T> fromString, IFunction<Object, T> fromObject, Collection<T> values, String known) {
        T constant = fromString.apply(known);
        assertEquals(known, constant.toString());
        assertTrue(values.contains(constant));
        // A known code gives back the registered instance itself, not a copy.
        assertSame(constant, fromObject.apply(known));
        assertNull(fromObject.apply(null));
        // A Long is accepted and stored by its decimal text, which is why it equals the value made
        // from "42".
        T other = fromObject.apply(42L);
        assertEquals("42", other.toString());
        assertEquals(other, fromObject.apply("42"));
        // Unknown codes are not cached: each call builds a new instance.
        assertNotSame(other, fromObject.apply("42"));
        assertFalse(values.contains(other));
        assertThrows(IllegalArgumentException.class, () -> fromString.apply("42"));
    }
}
