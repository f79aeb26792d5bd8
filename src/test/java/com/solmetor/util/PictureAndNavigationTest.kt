package com.solmetor.util

import com.solmetor.R
import com.solmetor.download
import com.solmetor.pngDataUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureAndNavigationTest {

    /** What LoadBase64Picture makes of a download whose body is [body]. */
    private fun picture(body: String) = LoadBase64Picture().doInBackground(download(body))

    @Test
    fun aBase64PictureIsDecodedDownsampledAndABodyThatIsNoneGivesNoPicture() {
        // 200 px wide for a 40 px view: sampled down by 4
        assertEquals(50, picture(pngDataUrl(200))!!.width)
        // neither an empty body nor a cut-off line, which isn't base64, throws
        picture("")
        assertNull(picture("data:image/png;base64,iVBORw0KG"))
    }

    @Test
    fun backRemovesTheLastNavigationEntryEvenWhenItsIdCameEarlierToo() {
        // Globals is shared across tests, so earlier entries are cleared first.
        Globals.INSTANCE.removeAllNavigationItem()
        for (id in listOf(R.id.navigation_scan, R.id.navigation_more, R.id.navigation_scan)) Globals.INSTANCE.addNavigationItem(id)
        Globals.INSTANCE.removeLastNavigationItem()
        // Removing the value instead of the last index would drop the first scan and leave [more,
        // scan].
        assertEquals(listOf(R.id.navigation_scan, R.id.navigation_more), Globals.INSTANCE.navigationItemList)
    }
}
