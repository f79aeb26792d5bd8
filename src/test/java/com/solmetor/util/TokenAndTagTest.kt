/*
 * Checks tag-id parsing in ConvertUtil, JWT decoding into the User and UserPermissions singletons,
 * and the Features registry, under Robolectric. Features keeps state between calls, so it is
 * restarted before it is filled and checked.
 */
package com.solmetor.util

import android.util.Base64
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.network.Permission
import com.solmetor.network.PermissionList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenAndTagTest {

    /**
     * toByte keeps the low 8 bits, so 0xA0 and 0xFF become the negative bytes -96 and -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun parseTagIdReadsTheReversedIdAfterTheHeader() {
        // byte 2 is the frame's whole length, header included: 7 = 3 header bytes + 4 id bytes
        assertEquals("44332211", ConvertUtil.parseTagID(bytes(0x01, 0x02, 0x07, 0x11, 0x22, 0x33, 0x44)))
        // Length 6 leaves 3 id bytes; 0B A0 FF read backwards give "FFA00B", in upper-case hex
        // with two digits per byte, including the leading zero of 0B.
        assertEquals("FFA00B", ConvertUtil.parseTagID(bytes(0x00, 0x00, 0x06, 0x0B, 0xA0, 0xFF)))
    }

    @Test
    fun parseTagIdRefusesShortOrInconsistentFrames() {
        assertNull(ConvertUtil.parseTagID(null))
        // The length byte matches the five bytes, but two id bytes are still too few.
        assertNull(ConvertUtil.parseTagID(bytes(0x01, 0x02, 0x05, 0x11, 0x22)))
        // The length byte says 4 while the frame holds 7 bytes, so it is refused.
        assertNull(ConvertUtil.parseTagID(bytes(0x01, 0x02, 0x04, 0x11, 0x22, 0x33, 0x44)))
    }

    /**
     * Encodes a JSON part as a JWT segment: URL-safe alphabet, one line, no '=' padding.
     */
    private fun segment(json: String) =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun decodedTokenFillsTheUserAndPermissions() {
        // The signature is plain text, and decoding still succeeds.
        val token = segment("""{"alg":"HS256"}""") + "." + segment(
            """{"uuid":"u-1","username":"ann","vendor_key":"vk","exp":1700000000,""" +
                """"grants":{"tags":{"read":true,"write":false},"products":{"read":true,"write":true}}}"""
        ) + ".sig"

        // The decode result must be non-null here, and setUserInfo copies its fields into User and
        // UserPermissions.
        UserKt.setUserInfo(JWTDecoder().decode(token)!!)

        assertEquals("u-1", User.INSTANCE.userUuid)
        assertEquals("ann", User.INSTANCE.username)
        assertEquals("vk", User.INSTANCE.userVendorKey)
        assertEquals(1700000000, User.INSTANCE.userTokenExpirationTime)
        assertTrue(UserPermissions.INSTANCE.userPermissionTagsRead)
        assertFalse(UserPermissions.INSTANCE.userPermissionTagsWrite)
        assertTrue(UserPermissions.INSTANCE.userPermissionProductsWrite)
        // tag_scans is absent from the grants, so its flags are off
        assertFalse(UserPermissions.INSTANCE.userPermissionTagScansRead)
    }

    @Test
    fun malformedTokenGivesNull() {
        // A string without dots gives null, and so does a payload of "%%%", which is not base64.
        assertNull(JWTDecoder().decode("not-a-token"))
        assertNull(JWTDecoder().decode(segment("{}") + "." + "%%%"))
    }

    @Test
    fun featuresFollowSubscriptionCodenamesAndSkipUnknownOnes() {
        Features.INSTANCE.restart()
        // "create_product" turns on CREATE_PRODUCT and "can_sync_tag" turns on SYNC_TAG, while the
        // unknown codename is passed over without failing.
        Features.INSTANCE.initialize(
            PermissionList(listOf(Permission("create_product"), Permission("no_such_feature"), Permission("can_sync_tag")))
        )

        assertTrue(Features.INSTANCE.support(Feature.CREATE_PRODUCT))
        assertTrue(Features.INSTANCE.support(Feature.SYNC_TAG))
        assertFalse(Features.INSTANCE.support(Feature.CREATE_GROUP))

        Features.INSTANCE.restart()
        // After restart no feature is left.
        assertTrue(Features.INSTANCE.isEmpty)
    }
}
