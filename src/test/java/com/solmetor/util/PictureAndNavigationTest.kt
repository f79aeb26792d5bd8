package com.solmetor.util

import com.solmetor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PictureAndNavigationTest {

    /** What LoadBase64Picture makes of a download whose body is [body]. */
    private fun picture(body: String) = File.createTempFile("picture", ".txt").let {
        it.deleteOnExit()
        it.writeText(body)
        LoadBase64Picture().doInBackground(it.toURI().toString())
    }

    @Test
    fun aBase64PictureIsDecodedDownsampledAndABodyThatIsNoneGivesNoPicture() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        // 200 px wide for a 40 px view: sampled down by 4
        assertEquals(50, picture("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()))!!.width)
        // neither an empty body nor a cut-off line, which isn't base64, throws
        picture("")
        assertNull(picture("data:image/png;base64,iVBORw0KG"))
    }

    @Test
    fun backRemovesTheLastNavigationEntryEvenWhenItsIdCameEarlierToo() {
        Globals.INSTANCE.removeAllNavigationItem()
        for (id in listOf(R.id.navigation_scan, R.id.navigation_more, R.id.navigation_scan)) Globals.INSTANCE.addNavigationItem(id)
        Globals.INSTANCE.removeLastNavigationItem()
        assertEquals(listOf(R.id.navigation_scan, R.id.navigation_more), Globals.INSTANCE.navigationItemList)
    }
}
