/*
 * Shows where a product's tags were last scanned, as a list and as markers on a Google Map with
 * clustering. A product fetched by UUID and the map becoming ready arrive in either order, and
 * both lead to setupLocationsIfPossible, which acts only once both are present. The scan history
 * is reduced to the newest supported event per product instance, and showTagHistory then builds
 * one map marker and one list row per event. List rows, plain marker clicks and cluster item
 * clicks all go through showMarker to select and zoom to a marker. The cluster renderer hides the
 * plain markers whenever it draws clusters.
 */
package com.solmetor.location

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.GetProductResponse
import com.solmetor.network.LocationData
import com.solmetor.network.TagEventData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LocateToolActivity : BleActivity(), GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Cluster item holding only a position. The activity builds it with the two-argument
     * constructor, so title and snippet stay empty.
     */
    class MyItem : ClusterItem {
        private val mPosition: LatLng
        private var mTitle = ""
        private var mSnippet = ""

        constructor(lat: Double, lng: Double) {
            mPosition = LatLng(lat, lng)
        }

        constructor(lat: Double, lng: Double, title: String, snippet: String) {
            mPosition = LatLng(lat, lng)
            mTitle = title
            mSnippet = snippet
        }

        override fun getPosition(): LatLng {
            return mPosition
        }

        override fun getTitle(): String {
            return mTitle
        }

        override fun getSnippet(): String {
            return mSnippet
        }

    }

    private lateinit var viewModel: LocationViewModel
    /**
     * Index in events of the newest event whose product instance equals tagId, or 0 when there is
     * none. It picks the row to highlight and the marker to select first.
     */
    private var startIndex = 0
    private var tagId: String? = null

    private val events = mutableListOf<TagEventData>()
    /**
     * Per product instance, an older scan that has a location, used when the newest scan of that
     * instance has none.
     */
    private val siblingEvents = hashMapOf<String, TagEventData>()
    /**
     * Plain markers in row order. Rows with no usable location add none, so indexes need not match
     * rows.
     */
    private var markers = mutableListOf<Marker>()
    private var eventAdapter: LocateToolAdapter? = null
    private var mapReady = false
    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    private lateinit var mClusterManager : ClusterManager<MyItem>
    private var product: GetProductResponse? = null
    private var lastSelected: Marker? = null

    /**
     * Rasterises a vector drawable at its intrinsic size into an ARGB_8888 bitmap, since marker
     * icons need bitmaps. A new bitmap is made on every call.
     */
    private fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        vectorDrawable?.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(vectorDrawable!!.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Zoom used when focusing one marker.
     */
    private val zoomLevel = 21.0f
    /**
     * Below this zoom the renderer draws clusters and hides the plain markers.
     */
    private val maxZoomLevel = 18.0f

    private fun getProduct(productUuid: String) {
        ApiHandler.service.getProductTemplate(BaseActivity.sharedPrefs.token, productUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val body = response.body()
                    // A successful fetch stores the product and retries setup, which is still a
                    // no-op until the map is ready.
                    if (response.isSuccessful && body != null) {
                        product = body
                        setupLocationsIfPossible()
                    } else {
                        val errorBody = response.errorBody()?.string().toString()
                        showToast(errorBody)
                    }
                }, {

                })
    }

    /**
     * Sorts newest first and keeps the first event seen for each non-empty, supported product
     * instance, so each instance gets its newest event. An older event of the same instance is
     * kept only as a sibling when the kept event sits at (0,0), no sibling is stored yet and the
     * older one has a location. Example: scans of A at times 300 (0,0), 200 (10,20) and 100 (5,5)
     * give events=[300] and sibling=200; 100 is dropped because a sibling already exists.
     */
    private fun initEventDatas(items: List<TagEventData>) {
        events.clear()
        siblingEvents.clear()
        val hashMap = hashMapOf<String, TagEventData>()
        startIndex = 0
        // Returns -1 when lhs is newer, so larger created_at values sort first.
        items.sortedWith(Comparator { lhs, rhs -> if (rhs.created_at < lhs.created_at) -1 else if (rhs.created_at == lhs.created_at) 0 else 1 }).forEach {
            val productInstance = it.product_instance
            if (!productInstance.isNullOrEmpty() && LocateToolAdapter.supportedEvent(it.action)) {
                val data = hashMap[productInstance]
                if (data == null) {
                    hashMap[productInstance] = it
                    events.add(it)
                    // A null tagId never matches here, because productInstance is non-empty.
                    if (tagId.equals(productInstance)) startIndex = events.size - 1
                } else if ((data.location.lat == 0.0) && (data.location.lng == 0.0) && !siblingEvents.containsKey(productInstance) && (it.location.lat != 0.0 || it.location.lng != 0.0)) {
                    // remember a located scan of the same instance for events that have no location
                    siblingEvents[productInstance] = it
                }
            }

        }
    }

    /**
     * Does nothing when the same marker is selected again. Otherwise the previous marker gets the
     * normal icon and its info window closed, and the new one gets the selected icon and the top
     * z-index. A null item just clears the selection.
     */
    private fun lastSelectedItem(item: Marker?) {
        if (lastSelected != item) {
            lastSelected?.let {
                it.zIndex = Float.MIN_VALUE
                it.hideInfoWindow()
                it.setIcon(bitmapDescriptorFromVector(this, R.drawable.ic_marker_normal))
            }
            item?.let {
                it.setIcon(bitmapDescriptorFromVector(this, R.drawable.ic_marker_selected))
                it.zIndex = Float.MAX_VALUE
            }
            lastSelected = item
        }
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog with
     * request code 1000, and any other result shows a toast.
     */
    private fun serviceAvailable(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        if (resultCode == ConnectionResult.SUCCESS) {
            return true
        } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            val dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1000)
            dialog.show()
        } else {
            showToast("Can't connect to Google service.")
        }
        return false
    }

    private fun setupLocationsIfPossible() {
        val product = this.product ?: return
        product.tag_scan_history ?: return

        // Runs before the map check, so the data is ready early. When onMapReady calls again, the
        // lists are cleared and rebuilt, so the second call does not duplicate events.
        initEventDatas(product.tag_scan_history)
        if (!mapReady) return
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Row taps go straight to showMarker with the row's location.
        eventAdapter = LocateToolAdapter(this@LocateToolActivity, ::showMarker)
        findViewById<RecyclerView>(R.id.locateTagRecyclerView).apply {
            adapter = eventAdapter
            layoutManager = LinearLayoutManager(applicationContext)
        }

        findViewById<TextView>(R.id.textViewProductName).text = product.nickname ?: product.name
        // The stored scan history is expected to be the events list just filled by initEventDatas.
        viewModel.scansHistory.value?.let { showTagHistory(it) }
    }

    /**
     * Selects the first marker whose position equals the given coordinates exactly, then zooms
     * there. Only when the animation finishes is it made visible, brought to the front and given
     * an open info window, since the renderer may have hidden it while clustering. When nothing
     * matches, nothing happens.
     */
    private fun showMarker(data: LocationData) {
        val position = LatLng(data.lat, data.lng)
        markers.forEach {
            if (it.position != position) return@forEach
            lastSelectedItem(it)
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it.position, zoomLevel), object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    it.isVisible = true
                    it.zIndex = Float.MAX_VALUE
                    it.showInfoWindow()
                }

                override fun onCancel() {

                }
            })
            // Non-local return from the inline forEach, so only the first match is handled.
            return
        }
    }

    private fun showTagHistory(list: List<TagEventData>) {
        // Clears markers, selection and cluster items only when a map exists. The cluster manager
        // is used below, so this must run after onMapReady.
        mMap?.let {
            it.clear()
            markers.clear()
            lastSelected = null
            mClusterManager.clearItems()
        }

        val eventlist = mutableListOf<LocateToolAdapter.TagEventData>()
        findViewById<TextView>(R.id.textViewTagsQuantity).text = getString(R.string.t_locate_tool_tags, list.size)
        val bounds = LatLngBounds.Builder()
        var startMarker: Marker? = null
        for (data in list) {
            var eventAvailable = true
            var eventLocation = data.location
            // created_at is in seconds, hence the factor of 1000 to get milliseconds.
            val scannedAt = DATE_FORMATTER.format(Calendar.getInstance().apply {
                timeInMillis = data.created_at * 1000
            }.time)

            // A scan at (0,0) counts as having no location. With a sibling, it is drawn faded at
            // the sibling's position, with the sibling's scanner as the main entry and this scan
            // as the extra entry. Without a sibling, it gets no marker and its row keeps (0,0).
            if ((data.location.lat == 0.0) && (data.location.lng == 0.0)) {
                val event = siblingEvents[data.product_instance]
                if (event != null) {
                    eventLocation = event.location
                    // Marks the row as shown at a borrowed location.
                    eventAvailable = false


                    val latLng = LatLng(event.location.lat, event.location.lng)

                    // Each marker is also registered as a cluster item, so every location exists
                    // both as a plain marker and in the cluster manager.
                    val offsetItem = MyItem(event.location.lat, event.location.lng)
                    mClusterManager.addItem(offsetItem)

                    val scannedByAbout = MarkerScanInfo(
                            event.creator_fullname,
                            DATE_FORMATTER.format(Calendar.getInstance().apply {
                                timeInMillis = event.created_at * 1000
                            }.time),
                            data.creator_fullname,
                            scannedAt
                    )

                    val markerOptions = MarkerOptions()
                            .position(latLng)
                            .icon(bitmapDescriptorFromVector(this@LocateToolActivity, R.drawable.ic_marker_normal))
                            .title(data.creator_fullname)
                            .alpha(.4f)
                            .snippet(Gson().toJson(scannedByAbout))

                    bounds.include(markerOptions.position)

                    // Rows without a location add no marker, so the row at startIndex remembers its own.
                    markers.add(mMap?.addMarker(markerOptions)!!)
                    // eventlist has not yet received this row, so its size is this row's index.
                    if (eventlist.size == startIndex) startMarker = markers.last()
                }
            } else {
                // A located scan gets a fully opaque marker with no extra scan entry.
                val latLng = LatLng(data.location.lat, data.location.lng)

                val offsetItem = MyItem(data.location.lat, data.location.lng)
                mClusterManager.addItem(offsetItem)


                val scannedByAbout = MarkerScanInfo(
                        data.creator_fullname,
                        scannedAt,
                        null,
                        null
                )

                val markerOptions = MarkerOptions()
                        .position(latLng)
                        .icon(bitmapDescriptorFromVector(this@LocateToolActivity, R.drawable.ic_marker_normal))
                        .title(data.creator_fullname)
                        .snippet(Gson().toJson(scannedByAbout))
                bounds.include(markerOptions.position)

                markers.add(mMap?.addMarker(markerOptions)!!)
                if (eventlist.size == startIndex) startMarker = markers.last()
            }

            eventlist.add(LocateToolAdapter.TagEventData(
                    data.creator_fullname,
                    data.created_at,
                    eventLocation,
                    eventAvailable,
                    LocateToolAdapter.toTagEvent(data.action),
                    data.product_instance_data
            ))
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // With COMPLEX_UNIT_PX the value is returned unchanged, giving 75 px of top map padding.
        val topPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 75f, metrics)
        mMap?.setPadding(0, topPadding.toInt(), 0, 0)

        // Camera placement waits for the map to load. Zero markers give a fixed wide view at zoom
        // 3, and one marker is focused through showMarker. Two or more are fitted with 50 px
        // padding and the start marker is selected. The bounds builder therefore always has points
        // when build() runs.
        mMap?.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
            override fun onMapLoaded() {
                if (markers.size == 0) {
                    mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.50, -98.35), 3.0f))
                } else if (markers.size == 1) {
                    showMarker(LocationData(markers[0].position.latitude, markers[0].position.longitude))
                } else {
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50))
                    lastSelectedItem(startMarker)
                }
            }

        })

        // Pads the list with placeholder UNKNOWN rows up to the product's synced tag count.
        // Example: 3 rows and synced_tags 5 add 2 placeholders, while a count at or below the row
        // count adds none.
        val tagsCount = product?.synced_tags ?: 0
        var i = eventlist.size
        while (i < tagsCount) {
            eventlist.add(LocateToolAdapter.TagEventData(
                    null,
                    0,
                    null,
                    false,
                    LocateToolAdapter.TagEvent.UNKNOWN,
                    null
            ))
            i++
        }

        // Skipped when events is empty, since startIndex is then 0.
        if (startIndex < events.size) {
            eventAdapter?.rowIndex = startIndex
            findViewById<RecyclerView>(R.id.locateTagRecyclerView)?.scrollToPosition(startIndex)
        }

        // The rows are handed to the adapter last, after the highlight index is set.
        eventAdapter?.tagEvents = eventlist
    }

    /**
     * Renders cluster items with the normal marker icon and clusters as an oval showing the item
     * count. It tracks the camera zoom to decide whether to cluster.
     */
    inner class CustomClusterRenderer(context: Context, map: GoogleMap?, clusterManager: ClusterManager<MyItem>, zoomLevel: Float, maxZoomLevel : Float)
        : DefaultClusterRenderer<MyItem>(context, map, clusterManager), GoogleMap.OnCameraMoveListener {
        /**
         * Starts from the camera zoom at creation and is updated on every camera move.
         */
        private var currentZoomLevel : Float = zoomLevel
        private var maxZoomLevel : Float = maxZoomLevel
        private val mClusterIconGenerator = IconGenerator(context)
        private val clusterIcon = context.resources.getDrawable(R.drawable.ic_oval, null)

        init {
            setupIconGen(mClusterIconGenerator, clusterIcon, context)
        }

        /**
         * The TextView takes the amu_text id, which IconGenerator looks up to put the text from
         * makeIcon.
         */
        private fun setupIconGen(iconFactory: IconGenerator, background: Drawable, context: Context){
            val btn = TextView(context)
            btn.id = R.id.amu_text
            btn.gravity = Gravity.CENTER
            iconFactory.setContentView(btn)
            iconFactory.setBackground(background)
        }

        override fun onBeforeClusterItemRendered(item: MyItem, markerOptions: MarkerOptions) {
            markerOptions.icon(bitmapDescriptorFromVector(this@LocateToolActivity, R.drawable.ic_marker_normal))
            super.onBeforeClusterItemRendered(item, markerOptions)
        }

        override fun onBeforeClusterRendered(cluster: Cluster<MyItem>, markerOptions: MarkerOptions) {
            when {
                // Example: a cluster of 1200 gets 100 px padding on each side, and any cluster of
                // 999 or fewer gets 50 px.
                cluster.size > 999 -> {
                    mClusterIconGenerator.setContentPadding (100, 100, 100, 100)
                }
                cluster.size > 99 -> {
                    mClusterIconGenerator.setContentPadding (50, 50, 50, 50)
                }
                else -> {
                    mClusterIconGenerator.setContentPadding (50, 50, 50, 50)
                }
            }
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(cluster.size.toString())))
        }

        override fun onCameraMove() {
            val pos = mMap?.cameraPosition;
            currentZoomLevel = pos!!.zoom
        }

        override fun onClusterItemRendered(clusterItem: MyItem, marker: Marker) {
            super.onClusterItemRendered(clusterItem, marker)
        }

        /**
         * Clusters whenever the current zoom is below 18, whatever the cluster size. It also shows
         * the plain markers only when not clustering: at zoom 15 they are hidden, at 19 shown.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<MyItem>?): Boolean {
           val shouldRenderAsCluster = currentZoomLevel < maxZoomLevel
            markers.forEach {
                // Visibility is changed through a main-looper post, so it runs on the UI thread
                // whichever thread calls this method.
                Handler(Looper.getMainLooper()).post {
                    it.isVisible = !shouldRenderAsCluster
                }
            }
            return shouldRenderAsCluster
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locate_tool)
        supportActionBar?.let {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        }

        viewModel = ViewModelProviders.of(this).get(LocationViewModel::class.java)
        // Missing when the launch intent omitted the tag id, which leaves startIndex at 0.
        tagId = intent?.getStringExtra(KEY_TAG_ID)


        intent?.let {
            val productUuid = it.getStringExtra(KEY_PRODUCT_UUID)
            if (productUuid != null) getProduct(productUuid)
        }
        // The events list is stored before initEventDatas fills it. setupLocationsIfPossible later
        // reads this value to draw markers.
        viewModel.scansHistory.value = this.events

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else {
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false);
        supportActionBar?.setDisplayShowHomeEnabled(false);
        supportActionBar?.setElevation(0F);

        // The map is requested only when Play Services is usable. Otherwise onMapReady never runs
        // and the list is never built.
        if (serviceAvailable()) {
            mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
            mapFragment?.getMapAsync(this)
        }

        // Climbs from the custom action bar view to its container to attach the notification view.
        val actionBar = supportActionBar!!
        val customView = actionBar.customView
        val customViewParent = customView.parent
        val actionBarContainer = customViewParent.parent as ViewGroup
        setupNotification(actionBarContainer)
    }

    /**
     * Everything here depends on the GoogleMap, so the cluster manager is created here and not in
     * onCreate.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mapReady = true
        this.mMap = googleMap
        mMap?.setOnMarkerClickListener(this)
        mMap?.setInfoWindowAdapter(InfoWindowCustom(this))
        mClusterManager = ClusterManager<MyItem>(this, mMap)
        // The renderer starts from the current camera zoom and clusters below maxZoomLevel.
        val customRenderer = CustomClusterRenderer(this, mMap, mClusterManager, mMap?.cameraPosition!!.zoom, maxZoomLevel);
        mClusterManager.renderer = customRenderer
        mMap?.setOnCameraMoveListener(customRenderer)
        // On camera idle the cluster manager reclusters for the new zoom.
        mMap?.setOnCameraIdleListener(mClusterManager);
        mClusterManager.setOnClusterClickListener {
            // Zooms to floor(18 + 5) = 23 in 300 ms. That is above the clustering threshold, so
            // the cluster splits into plain markers.
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it.position, Math.floor((maxZoomLevel + 5).toDouble()).toFloat()), 300, null)
            true
        }
        mClusterManager.setOnClusterItemClickListener {
            showMarker(LocationData(it.position.latitude, it.position.longitude))
            true
        }
        // Covers the case where the product arrived before the map.
        setupLocationsIfPossible()
    }

    /**
     * Returns true so the map does not run its own default click handling. The cluster manager's
     * markers (clusters and their items) go to its click listeners; for the others, selection and
     * camera movement happen in showMarker.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (mClusterManager.onMarkerClick(marker)) return true
        showMarker(LocationData(marker!!.position.latitude, marker.position.longitude))
        return true
    }

    companion object {
        const val KEY_TAG_ID = "KEY_TAG_ID"
        const val KEY_PRODUCT_UUID = "KEY_PRODUCT_UUID"
        /**
         * One shared formatter with minute precision and a fixed US locale.
         */
        val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

        /**
         * The tag id extra is added only when given, so the activity reads null for it otherwise.
         */
        fun createLaunchIntent(context: Context, productUUID: String, tagId: String? = null): Intent {
            val launchIntent = Intent(context, LocateToolActivity::class.java).apply {
                putExtra(KEY_PRODUCT_UUID, productUUID)
                if (tagId != null) putExtra(KEY_TAG_ID, tagId)
            }
            return launchIntent
        }
    }

    /**
     * Carried as JSON in a marker's snippet and parsed back by InfoWindowCustom. The extra fields
     * are null for scans with their own location.
     */
    data class MarkerScanInfo(
            val scannedByName: String,
            val scannedByTime: String,
            val extraScannedByName: String?,
            val extraScannedByTime: String?
    )

    /**
     * Fills the default info window frame, since getInfoWindow returns null, with the scan data
     * decoded from the marker's snippet.
     */
    class InfoWindowCustom(var context: Context) : GoogleMap.InfoWindowAdapter {
        var inflater: LayoutInflater? = null
        override fun getInfoContents(marker: Marker): View {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater?.inflate(R.layout.dialog_marker_location_available, null)
            val textViewName = view!!.findViewById<TextView>(R.id.textViewName)
            val textViewDate = view.findViewById<TextView>(R.id.textViewDate)
            val textViewExtraTop = view.findViewById<TextView>(R.id.textViewExtraTop)
            val textViewExtraName = view.findViewById<TextView>(R.id.textViewExtraName)
            val textViewExtraDate = view.findViewById<TextView>(R.id.textViewExtraDate)

            val data = Gson().fromJson(marker.snippet, MarkerScanInfo::class.java)
            textViewName.text = data.scannedByName
            textViewDate.text = data.scannedByTime
            // With no extra scan, the extra heading, name and date are hidden.
            if (data.extraScannedByName != null) {
                textViewExtraName.text = data.extraScannedByName
                textViewExtraDate.text = data.extraScannedByTime
            } else {
                textViewExtraTop.visibility = View.GONE
                textViewExtraName.visibility = View.GONE
                textViewExtraDate.visibility = View.GONE
            }
            return view

        }

        override fun getInfoWindow(marker: Marker): View? {
            return null
        }
    }
}
