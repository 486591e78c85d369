/*
 * Checks PaymentJsonConverter in both directions. Enums are written as their ordinal and read back
 * from an int, and an ordinal out of range gives a null field instead of a failure. Nested objects
 * survive a write-then-read round trip, and fields never set stay null. A JSON array fills a
 * string list. Input that cannot be read gives null from CreateFromJson instead of an exception.
 */
package com.soldelin.core.frontend.payment.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionCreateSessionResponsePayload;
import com.soldelin.core.frontend.payment.unity.data.PaymentProductIdList;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentJsonConverterTest {

    @Test
    public void enumIsWrittenAsOrdinalAndReadByValue() {
        PaymentConfig config = new PaymentConfig();
        config.Environment = PaymentEnvironment.LOCAL;
        // The whole string is compared, so CustomData, left null, must not be written at all.
        // LOCAL must come out as the int 3, not as its name.
        assertEquals("{\"Environment\":3}", PaymentJsonConverter.ConvertToJson(config).toString());
        assertEquals(PaymentEnvironment.PRODUCTION, PaymentJsonConverter.CreateFromJson(PaymentConfig.class, "{\"Environment\":2}").Environment);
        // 9 matches no constant, so only the field is left null; the object itself is still
        // created and returned.
        assertNull(PaymentJsonConverter.CreateFromJson(PaymentConfig.class, "{\"Environment\":9}").Environment);
    }

    @Test
    public void nestedObjectsGoBothWays() {
        PaymentPurchase purchase = new PaymentPurchase();
        purchase.Product = new PaymentProduct("gems_100");
        purchase.Session = new PaymentSession();
        purchase.Session.SessionId = 7;
        purchase.Session.Token = "abc";
        String json = PaymentJsonConverter.ConvertToJson(purchase).toString();
        PaymentPurchase read = PaymentJsonConverter.CreateFromJson(PaymentPurchase.class, json);
        assertEquals("gems_100", read.Product.ProductIdentifier);
        assertEquals(7, read.Session.SessionId);
        assertEquals("abc", read.Session.Token);
        // ProviderReceipt was never set before writing, and the read leaves it null rather than
        // filling in an empty receipt.
        assertNull(read.ProviderReceipt);
    }

    @Test
    public void listOfStringsIsRead() {
        PaymentProductIdList ids = PaymentJsonConverter.CreateFromJson(PaymentProductIdList.class, "{\"ProductIds\":[\"gems_100\",\"vip_month\"]}");
        // Comparing with Arrays.asList shows that the elements keep their JSON order.
        assertEquals(Arrays.asList("gems_100", "vip_month"), ids.ProductIds);
    }

    @Test
    public void malformedJsonGivesNull() {
        // A truncated document, a Product given as JSON null and a sessionId sent as a string
        // where a number is expected all give null. Callers must null-check every CreateFromJson
        // result.
        assertNull(PaymentJsonConverter.CreateFromJson(PaymentConfig.class, "{\"Environment\":"));
        assertNull(PaymentJsonConverter.CreateFromJson(PaymentPurchase.class, "{\"Product\":null}"));
        assertNull(PaymentJsonConverter.CreateFromJson(PaymentSessionCreateSessionResponsePayload.class, "{\"sessionId\":\"7\",\"token\":\"abc\"}"));
    }
}
