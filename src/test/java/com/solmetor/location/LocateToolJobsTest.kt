package com.solmetor.location

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.SyncTagToProductRequest
import com.solmetor.network.TagScanRequest
import com.solmetor.product.MyProductsActivity
import com.solmetor.scan.EXTERNAL_PRODUCT
import com.solmetor.scan.EXTERNAL_TAG
import com.solmetor.scan.Screens
import com.solmetor.scan.click
import com.solmetor.scan.next
import com.solmetor.scan.row
import com.solmetor.scan.scan
import com.solmetor.scan.shown
import com.solmetor.scan.text
import com.solmetor.scan.token
import com.solmetor.server
import com.solmetor.stubs.PlayServices
import com.solmetor.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** On a phone's screen: the map's padding is in raw pixels, which leave a small low-density map no room to fit its markers in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LocateToolJobsTest {

    private val secondTag = "E28011606000020A1B2C3D05"
    private val thirdTag = "E28011606000020A1B2C3D06"
    private val fourthTag = "E28011606000020A1B2C3D07"
    private val gothenburg = LatLng(57.7089, 11.9746)
    private val stockholm = LatLng(59.3293, 18.0686)
    /**
     * Epoch seconds, one hour back. Every scan below is timed as an offset from it, so the order
     * of scans never depends on the clock.
     */
    private val anHourAgo = System.currentTimeMillis() / 1000 - 3600

    @Before
    fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** A scan of [tag] at [at] (null: without a location, as the app sends it), made [time] (epoch seconds), as the app posts it. */
    private fun scanAt(tag: String, at: LatLng?, time: Long) {
        // The request takes longitude before latitude. A null location is sent as "0" for both,
        // and the time is sent as text.
        ApiHandler.service.createScanProduct(token(), TagScanRequest(tag, "${at?.longitude ?: 0}", "${at?.latitude ?: 0}", "$time")).blockingFirst()
    }

    private fun syncToTheHead(tag: String) = ApiHandler.service.createTag(token(), SyncTagToProductRequest(tag, EXTERNAL_PRODUCT)).blockingFirst()

    /** The map the screen's map fragment holds. */
    private fun map(screen: LocateToolActivity): GoogleMap {
        var map: GoogleMap? = null
        (screen.supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync answers through a later callback, never inside the call, so the map is only
        // there after waiting.
        waitUntil { map != null }
        return map!!
    }

    /** The markers the screen puts on the map for its tags, each naming who scanned there (the clustering's own markers don't). */
    private fun GoogleMap.tagMarkers() = markers.filter { !it.title.isNullOrEmpty() }

    /** A tap on [marker]: the map hands it to its marker click listener. */
    private fun GoogleMap.tap(marker: Marker) = (GoogleMap::class.java.getDeclaredField("markerClickListener")
        .also { it.isAccessible = true }.get(this) as GoogleMap.OnMarkerClickListener).onMarkerClick(marker)

    /** Scans [tag] and locates its tool from the product screen, Google Play services now there. */
    private fun locate(tag: String): LocateToolActivity {
        val product = shown(scan(tag))
        // The locate button is only clicked once it is enabled, which happens after the product
        // has loaded.
        waitUntil { product.findViewById<View>(R.id.container_tool_locate).isEnabled }
        // Play services are installed only now, after the product screen is up and just before the
        // locate screen needs the map.
        PlayServices.install()
        product.click(R.id.container_tool_locate)
        return next()
    }

    /**
     * A row counts as chosen when its background layer carries the brand highlight colour.
     */
    private fun chosen(row: View) = (row.findViewById<View>(R.id.backgroundLayer).background as ColorDrawable).color ==
        row.context.getColor(R.color.complimentary_brandable_10)

    @Test
    fun aScannedToolIsFoundOnTheMapAndInItsTagList() {
        server()
        Screens.start()
        syncToTheHead(secondTag)
        scanAt(EXTERNAL_TAG, gothenburg, anHourAgo)
        scanAt(secondTag, stockholm, anHourAgo + 60)
        // scanned now, without a location fix: the tag borrows the one it had an hour ago
        val screen = locate(EXTERNAL_TAG)
        val map = map(screen)
        val rows = screen.findViewById<RecyclerView>(R.id.locateTagRecyclerView)
        // the map fits both towns, far below the zoom where the markers show: two clusters stand for them
        waitUntil { rows.adapter?.itemCount == 2 && map.markers.count { it.title == null && it.isVisible } == 2 && map.tagMarkers().none { it.isVisible } }
        assertEquals("Modular head MH12 d12 4 flutes", screen.text(R.id.textViewProductName))
        assertEquals("2 tags", screen.text(R.id.textViewTagsQuantity))
        // This destructuring relies on the order of tagMarkers: the scanned tag's marker first,
        // the sibling's second.
        val (scanned, sibling) = map.tagMarkers()
        // The scanned tag's marker is dimmed to 0.4 because its location is borrowed, and it sits
        // on top with the highest zIndex.
        assertEquals(listOf(gothenburg, 0.4f, Float.MAX_VALUE), listOf(scanned.position, scanned.alpha, scanned.zIndex))
        assertEquals(listOf(stockholm, 1f), listOf(sibling.position, sibling.alpha))
        // the borrowed location is not the tag's latest
        assertEquals(listOf(R.drawable.ic_position_grey_small, R.drawable.ic_position_small),
            listOf(row(rows, 0), row(rows, 1)).map { shadowOf(it.findViewById<ImageView>(R.id.locationImage).drawable).createdFromResId })
        assertEquals(listOf(true, false), listOf(row(rows, 0), row(rows, 1)).map { chosen(it) })

        // the other tag's row zooms in on its marker and opens its window
        row(rows, 1).click(R.id.containerItemLocateTool)
        waitUntil { sibling.isInfoWindowShown }
        assertEquals(listOf(stockholm, 21f), listOf(map.cameraPosition.target, map.cameraPosition.zoom))
        // Choosing the sibling swaps the stacking. Float.MIN_VALUE is the smallest positive float,
        // so it is still above zero, not the lowest value.
        assertEquals(listOf(Float.MIN_VALUE, Float.MAX_VALUE), listOf(scanned.zIndex, sibling.zIndex))
        assertEquals(listOf(false, true), listOf(row(rows, 0), row(rows, 1)).map { chosen(it) })
    }

    @Test
    fun aTappedClusterZoomsInOnItsTagsWithoutChoosingOne() {
        server()
        Screens.start()
        for (tag in listOf(secondTag, thirdTag)) syncToTheHead(tag)
        scanAt(EXTERNAL_TAG, stockholm, anHourAgo)
        scanAt(secondTag, gothenburg, anHourAgo)
        scanAt(thirdTag, LatLng(57.7091, 11.9749), anHourAgo)
        val map = map(locate(EXTERNAL_TAG))
        // the two tags in Gothenburg, a street apart, make one cluster
        waitUntil { map.markers.count { it.title == null && it.isVisible } == 2 && map.tagMarkers().none { it.isVisible } }
        val cluster = map.markers.first { it.title == null && it.isVisible && it.position != stockholm }
        map.tap(cluster)
        // A cluster tap zooms straight to 21, the same zoom a row tap uses.
        waitUntil { map.cameraPosition.zoom == 21f }
        assertEquals(cluster.position, map.cameraPosition.target)
        // No info window opens, because a cluster tap chooses no tag.
        assertFalse(map.tagMarkers().any { it.isInfoWindowShown })
    }

    @Test
    fun eachTagIsLocatedByItsLatestScanOrElseItsLatestLocatedOne() {
        server()
        val main = Screens.start()
        for (tag in listOf(secondTag, thirdTag, fourthTag)) syncToTheHead(tag)
        scanAt(EXTERNAL_TAG, stockholm, anHourAgo)
        scanAt(EXTERNAL_TAG, gothenburg, anHourAgo + 60)
        scanAt(secondTag, gothenburg, anHourAgo)
        scanAt(secondTag, stockholm, anHourAgo + 120)
        scanAt(secondTag, null, anHourAgo + 180)
        // the latest scan of all, of a tag never scanned with a location
        scanAt(thirdTag, null, anHourAgo + 240)
        main.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_my_product
        val products = next<MyProductsActivity>()
        // The queue of started screens is cleared, so next() returns the locate screen and not an
        // earlier launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val list = products.findViewById<RecyclerView>(R.id.tagRecyclerView)!!
        waitUntil { (list.adapter?.itemCount ?: 0) == 2 }
        PlayServices.install()
        (0 until 2).map { row(list, it) }.first { it.text(R.id.textTagName) == "Modular head MH12 d12 4 flutes" }.click(R.id.buttonLocate)

        val screen = next<LocateToolActivity>()
        val map = map(screen)
        val rows = screen.findViewById<RecyclerView>(R.id.locateTagRecyclerView)
        // once loaded, the map fits the markers and chooses the first row's
        waitUntil { rows.adapter?.itemCount == 4 && map.cameraPosition.zoom > 2f }
        // newest first: the unlocated tag, the tag that borrows its latest located scan, the tag last scanned where it is, the tag never scanned
        val minutes = SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US)
        // Example: anHourAgo + 240 seconds is formatted as the minute four minutes later, with two
        // spaces before the time. The never-scanned tag shows "-".
        assertEquals(listOf(240, 180, 60).map { minutes.format(Date((anHourAgo + it) * 1000)) } + "-", (0 until 4).map { row(rows, it).text(R.id.timestamp) })
        assertEquals(screen.getString(R.string.t_locate_tool_not_yet_scanned), row(rows, 3).text(R.id.user))
        // Only two markers appear, since thirdTag and fourthTag have no located scan. secondTag
        // borrows Stockholm (dimmed); EXTERNAL_TAG was last seen in Gothenburg.
        assertEquals(listOf(stockholm to 0.4f, gothenburg to 1f), map.tagMarkers().map { it.position to it.alpha })
        // the first row is chosen; its tag has no marker, so none is
        assertEquals(listOf(true, false, false, false), (0 until 4).map { chosen(row(rows, it)) })
        // With no chosen marker, no marker is raised, so every zIndex stays at 0.
        assertEquals(listOf(0f, 0f), map.tagMarkers().map { it.zIndex })
    }
}
