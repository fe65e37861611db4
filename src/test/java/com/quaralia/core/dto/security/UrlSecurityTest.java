/*
 * Tests URL parameter encoding and copy defense. Their settings come from system properties, and
 * clear() removes them after each test so no setting carries into the next one.
 */
package com.quaralia.core.dto.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UrlSecurityTest
{
    @AfterEach
    void clear()
    {
        System.clearProperty("security_urlparam_encode_with_loginid");
        System.clearProperty("security_urlcopy_defense_urls");
    }

    @Test
    void encodedUrlParamsDecodeBack()
    {
        // With the login-id option set to 0, the encoded URL hides the query text and decodes back
        // to exactly the original.
        System.setProperty("security_urlparam_encode_with_loginid", "0");
        String url = "http://h/frame/pages/a.html?id=1&name=x";
        String encoded = EpointSecurity.encodeUrl(url);
        assertFalse(encoded.contains("id=1"));
        assertEquals(url, EpointSecurity.decodeUrl(encoded));
    }

    @Test
    void copyDefendedUrlsCarryTheUsersIdentityOnce()
    {
        // Only URLs containing pages/secret are rewritten. Encoding twice returns the same text,
        // so an already rewritten URL is not extended again. The rewritten URL gains
        // complexUrlSecretParam and ends with frameLoginID=admin, while pages/open.html is left as
        // it was.
        System.setProperty("security_urlcopy_defense_urls", "pages/secret");
        String json = "{\"url\":\"pages/secret/a.html?x=1\",\"other\":\"pages/open.html\"}";
        String once = URLCopyDefense.encode(json, "admin");
        assertEquals(once, URLCopyDefense.encode(once, "admin"));
        assertTrue(once.contains("a.html?x=1&complexUrlSecretParam="));
        assertTrue(once.contains("&frameLoginID=admin\""));
        assertTrue(once.contains("\"pages/open.html\""));
    }
}
