/*
 * Shows a tour's sites on an offline tile map that is confined to nested scroll boxes supplied by
 * MyApp, with toggleable layers of refreshment, restroom and photo markers plus a marker for the
 * device's location. onCreate runs initialize, which loads the tour and its ordered sites from
 * DBManager, starts location updates (asking for permission where needed) and centres the map on
 * the selected monument at zoom 18. Whenever the scroll box id changes, setScrollBox rebuilds
 * every overlay through reassignMarkerAccordingToCurrentBox. Overlay order is shared state: while
 * isMyLocationMarked is true, index 0 holds the location marker and every rebuild saves and
 * restores it. onZoom snaps zoom levels into the range of the box around geoOfInterest, which the
 * pinch, double-tap, monument-tap and locate paths set first.
 */
package com.melravio.melravio.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.FoodCourt;
import com.melravio.melravio.data.PhotoLocation;
import com.melravio.melravio.data.RestRoom;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_M;
import com.melravio.melravio.database.DBManager;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.utils.ScrollBox;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Marker.OnMarkerClickListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;

/**
 * Registered as the map's zoom and scroll listener in setMapScrollBoxAndPosition, and as the
 * location listener for network and GPS updates in initializeLocationManagerHelpM.
 */
public class MapActivity extends Activity implements MapListener,LocationListener{
	private MapView map;
	private MapController mapController; 
	private GeoPoint myLocationPoint;
	/**
	 * siteList holds the tour's sites in tour order once reOrderSites has run. introSites and
	 * wrapSites only ever contribute their first element, which addIntroWrappingUpSites splices
	 * onto the ends of siteList before other screens receive it.
	 */
	private ArrayList<Site> siteList, introSites, wrapSites;
    private ArrayList<RestRoom> restRoomsList;
    private ArrayList<FoodCourt> foodCourtList; 
	private Marker marker;
	private ImageView currentLocationImageView, dummyImageView, foodCourtImageView, restRoomImageView, photoLocationImageView;
	private TextView tourNameTextView,noAccurateLocationTextView,tapToViewTextView;
    private ImageView siteListImageView;
    private Tour_M my_tour_m;
    private ImageView logoImageView;
    private LocationManager locationManager;
    private GeoPoint mapCenter;  
    /**
     * True once onLocationChanged has put the location marker at overlay index 0. Every path that
     * clears the overlays reads it to carry that marker over, and initializeLocationManagerHelpM
     * resets it to false.
     */
    private boolean isMyLocationMarked;  
    /**
     * Set while onZoom issues its own setZoom, so the zoom event raised by that call is recorded
     * without being corrected a second time.
     */
    private boolean isZoomProcessing; 
    /**
     * The last zoom level onZoom accepted; comparing the new level with it tells zoom-in from
     * zoom-out.
     */
    private int previousZoomLevel;
    private DBManager dbManager;
    /**
     * The point whose scroll box the zoom rules use. It is set at pinch start, on double tap, on a
     * monument-marker tap and by the locate button, each time before the zoom it governs.
     */
    private GeoPoint geoOfInterest;
	
	private ScaleGestureDetector mScaleDetector;
	private DoubleTapOverlay doubleTapOverlay;
	
	/**
	 * Id of the box whose markers are on screen. It starts at Java's default of 0, and
	 * setScrollBox rebuilds markers only when a different id arrives.
	 */
	private int cur_box_id;

	/**
	 * Request codes that tell onRequestPermissionsResult which action to resume once the location
	 * permission is granted.
	 */
	private final int REQ_CODE_location=12;
    private final int REQ_CODE_LOCATION_ON_CLICK=13;
    private final int REQ_CODE_SET_MY_LOCATION=14;

    private Context activityContext;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scroll boxes must exist before setMapScrollBoxAndPosition looks up the box of the
        // monument centre.
        MyApp.initialize_boxes();
        activityContext=this;
        setContentView(R.layout.activity_map);
        // Helpers, dialogs and toasts throughout take their context from MyApp.get_cur_cntxt(), so
        // it must point here before initialize runs.
        MyApp.set_cur_cntxt(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from another screen makes this activity the shared context again, so dialogs
        // built from MyApp.get_cur_cntxt() attach here.
        MyApp.set_cur_cntxt(this);
    }

    /**
     * The order matters. Views must exist before initializeData writes the tour name and before
     * listeners attach. initializeMap creates mapController and the scale detector, which
     * setMapScrollBoxAndPosition and the touch listener use. The site lists must be loaded before
     * setScrollBox can draw them.
     */
    private void initialize() {
		isZoomProcessing = false ;
    	dbManager = DBManager.getInstance(MapActivity.this);
    	initializeViews();
    	initializeData();
        showOrHideMapHelpScreen();
		initializeLocationManager();
        setListeners();
        initializeMap();
    	setMapScrollBoxAndPosition();
    	showTapToViewText();
    }

	/**
	 * Shows the help overlay until the user has tapped it once; dummyClickListener stores that tap
	 * in the same preference.
	 */
	private void showOrHideMapHelpScreen(){
        if((new Preferences(MapActivity.this)).showHelpMap())
            dummyImageView.setVisibility(View.VISIBLE);
        else
            dummyImageView.setVisibility(View.GONE);
    }
    
    private void showTapToViewText(){
    	// The first-time flag is stored as text, so anything other than "true" (in any letter
    	// case) counts as not first-time.
    	if(Boolean.parseBoolean((new Preferences(MyApp.get_cur_cntxt())).isFirstTimeUser())){
    		tapToViewTextView.setVisibility(View.VISIBLE);
    		viewPointsTimer.start();
    	}
    }


    /**
     * One-shot 4-second timer whose ticks do nothing. When it finishes it clears the first-time
     * flag and hides the hint, so the hint stops appearing once it has been shown for the full
     * four seconds.
     */
    CountDownTimer viewPointsTimer = new CountDownTimer(4000, 1000) {

        public void onTick(long millisUntilFinished){
        }

        public void onFinish() {
            (new Preferences(MyApp.get_cur_cntxt())).updateUser(false);
            tapToViewTextView.setVisibility(View.GONE);
        }
    };

	/**
	 * If the remaining-tiles popup is enabled and the other tile set is not downloaded, it shows
	 * the popup once (clearing the preference) and continues to the location lookup from its OK
	 * button. While a tour download is running, neither the popup nor the lookup happens.
	 * Otherwise it goes straight to setMyLocationGps.
	 */
	private void showRemainingTilesPopUp(){
		Preferences preferences = new Preferences(MapActivity.this);
		if(preferences.showRemainingTilesPopUp() && !preferences.is_city_MapTiles_Downloaded(getString(R.string.other_maptile_name))){
			if(!MyApp.isDownloadingTour){
				preferences.setshowRemainingTilesPopUp();
				showdDownloadMapsFromSettingsPopup();
			}
		}else{
			setMyLocationGps();
		}
	}
    
    @SuppressLint("ClickableViewAccessibility")
	private void setMapScrollBoxAndPosition(){
    	// The monument's coordinates serve both as the initial centre and as the point used to
    	// pick the first scroll box.
    	mapCenter = new GeoPoint(MyApp.get_cur_selected_monument().getLatitude(), MyApp.get_cur_selected_monument().getLongitude());
         
    	mapController.setCenter(mapCenter);
    	mapController.setZoom(18);
    	// Kept equal to the zoom just set, so the first real zoom event is compared against 18.
    	previousZoomLevel = 18 ;

    	// May rebuild all markers, because the box id usually differs from cur_box_id here.
    	setScrollBox(MyApp.getBoxOfGeoPoint(mapCenter));
    	// Registered only after setZoom(18), so that initial zoom never reaches onZoom.
    	map.setMapListener(MapActivity.this);
		map.setOnTouchListener(mapTouchListener);
    	map.invalidate();
    }

    private void initializeMap() {
    	// With the data connection off, tiles are drawn only from what is already stored on the
    	// device; areas with no stored tiles show the background colour.
    	map.setUseDataConnection(false);

    	mScaleDetector = new ScaleGestureDetector(MyApp.get_cur_cntxt(), mapScaleGestureListener);
    	doubleTapOverlay = new DoubleTapOverlay(MyApp.get_cur_cntxt());

    	map.setBackgroundColor (Color.rgb(194, 223, 225));

        mapController = (MapController) map.getController();
		// The tile source declares zoom levels 0 to 18, 256-pixel tiles and the .png extension,
		// which must match the stored tiles.
		map.setTileSource(new XYTileSource("MapQuest",
				ResourceProxy.string.mapquest_osm, 0, 18, 256, ".png",
				new String[] {"http://otile1.mqcdn.com/tiles/1.0.0/map/",
						"http://otile2.mqcdn.com/tiles/1.0.0/map/",
						"http://otile3.mqcdn.com/tiles/1.0.0/map/",
						"http://otile4.mqcdn.com/tiles/1.0.0/map/" }));
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        map.setClickable(true);
        // The floor comes from MyApp; within it, onZoom enforces each box's own range.
        map.setMinZoomLevel(MyApp.minZoom);
        
        map.invalidate();
	}

	private void initializeData(){
		// The tour is looked up from MyApp.current_tour_id, so that id must be set before this
		// screen opens.
		my_tour_m = DBManager.getInstance().getTourById(MyApp.current_tour_id);

    	// Every list is allocated empty first, so later size and contains checks never meet null
    	// even when the tour has no such data.
    	foodCourtList= new ArrayList<>();
    	restRoomsList= new ArrayList<>();
    	photoLocationList= new ArrayList<>();

    	siteList = new ArrayList<>();

    	openedList = new ArrayList<>();
    	neighbourSiteList = new ArrayList<>();

    	introSites = new ArrayList<>();
    	wrapSites = new ArrayList<>();

    	tourNameTextView.setText(""+my_tour_m.getTour_ShortName());

    	// Fetches the sites whose ids are listed in the tour's id string, then reorders them to
    	// match that string.
    	siteList = dbManager.getAllSitesOfAMonument(my_tour_m.getTour_sites(), true);
    	siteList = reOrderSites(my_tour_m.getTour_sites(), siteList);
    	addIntroWrapSites();
        // Until a location fix arrives, up to the first three sites count as neighbours and are
        // drawn with full labels.
        addFirstThreeToNeighbourList();
	}

    private void addIntroWrapSites(){
    	// The intro and wrap-up site ids are optional; a null or empty id leaves the matching list
    	// empty, and setMarkerUI and addIntroWrappingUpSites then skip that site.
    	if(my_tour_m.getIntroduction_SiteId() !=null && my_tour_m.getIntroduction_SiteId().length() > 0){
    		introSites = dbManager.getAllSitesOfAMonument(my_tour_m.getIntroduction_SiteId(), true);
    	}
    	if(my_tour_m.getWrappingUp_SiteId() !=null && my_tour_m.getWrappingUp_SiteId().length() > 0){
    		wrapSites = dbManager.getAllSitesOfAMonument(my_tour_m.getWrappingUp_SiteId(), true);
    	}
    }

    private boolean isGpsEnabled = false;
    private void initializeLocationManagerHelpM() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The click handlers and analytics calls put values into the map returned by
        // getLocationData, so it is created here if missing.
        if(MyApp.getInstance().getLocationData()==null)
            MyApp.getInstance().initializeLocationManager();
        
        isMyLocationMarked = false;
           
        // Network updates are requested only when that provider exists and is enabled.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
                // Without fine or coarse permission the method returns here. locationManager is
                // already set, but GPS is not registered and isGpsEnabled keeps its previous
                // value.
                return;
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MyApp.minTimeForUpdate, MyApp.minDstForUpdate, this);
        }
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MyApp.minTimeForUpdate, MyApp.minDstForUpdate, this);
        }
        
        // Records whether GPS is on; locationOnClickM reads this value rather than asking again.
        isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
    
    private void initializeLocationManager() {
        // Below Android 6 permissions are granted at install time. From 6 on, only fine location
        // is checked, and a missing grant is requested asynchronously, leaving locationManager
        // null until onRequestPermissionsResult resumes with REQ_CODE_location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initializeLocationManagerHelpM();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if ( permissionCheck == PackageManager.PERMISSION_GRANTED) {
                initializeLocationManagerHelpM();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, getResources().getString(R.string.request_location), Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_CODE_location);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQ_CODE_location:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initializeLocationManagerHelpM();
                break;

            case REQ_CODE_LOCATION_ON_CLICK:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    locationOnClickM();
                break;

            case REQ_CODE_SET_MY_LOCATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMyLocationGpsM();
                break;
            default:
                break;
        }
    }

    private void setListeners() {
        currentLocationImageView.setOnClickListener(currentLocationListener);
        foodCourtImageView.setOnClickListener(foodCourtListener);
        restRoomImageView.setOnClickListener(restRoomsListener);
        photoLocationImageView.setOnClickListener(photoLocationListener);
        logoImageView.setOnClickListener(logoClickListener);
        dummyImageView.setOnClickListener(dummyClickListener);
        siteListImageView.setOnClickListener(siteListClickListener);
    }


    /**
     * Feeds every touch to the scale detector only to capture where a pinch starts. Returning
     * false leaves panning and pinch zoom to the map itself.
     */
    OnTouchListener mapTouchListener = new OnTouchListener() {
    	@SuppressLint("ClickableViewAccessibility")
		@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		mScaleDetector.onTouchEvent(event);
    		return false;
    	}
    };
    
    OnScaleGestureListener mapScaleGestureListener = new OnScaleGestureListener(){
    	
    	@Override
    	public boolean onScale(ScaleGestureDetector detector) {
    		return false;
    	}

    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		// The focus point between the fingers becomes geoOfInterest, so onZoom picks the box
    		// under the pinch. Returning false ends the detector's gesture, since only this start
    		// point is needed.
    		geoOfInterest = (GeoPoint) map.getProjection().fromPixels((int)detector.getFocusX(), (int)detector.getFocusY());
    		return false;
    	}

    	@Override
    	public void onScaleEnd(ScaleGestureDetector detector) {
    	}
    };
    
    MapEventsReceiver mReceive = new MapEventsReceiver() {
        // Both handlers return false so the event is not consumed; a long press is only logged.
        @Override public boolean singleTapConfirmedHelper(GeoPoint p) {
        	return false ;
        }
        @Override public boolean longPressHelper(GeoPoint p) {
            MyApp.logD("longPressHelper");
            return false ;
        }
    };

    
    View.OnClickListener dummyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          (new Preferences(MyApp.get_cur_cntxt())).setShowHelpMap();
          dummyImageView.setVisibility(View.GONE);
        }
    };
    
    View.OnClickListener logoClickListener = new View.OnClickListener() {
        @SuppressLint("InlinedApi")
        @Override
        public void onClick(View v) {
        	// Ends the timed tour event started elsewhere under the same name.
        	FlurryAgent.endTimedEvent(getString(R.string.Start_Tour));
            if(locationManager == null)
            	initializeLocationManager();
            // It leaves for ToursActivity when no manager could be created (for example while
            // permission is still being asked for) or when a location permission is held. If the
            // manager exists but neither permission is held, the tap does nothing.
            if(locationManager == null || (ActivityCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
            		|| ActivityCompat.checkSelfPermission(activityContext,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)){
				// Updates stop before leaving, so fixes no longer reach this screen's
				// onLocationChanged. CLEAR_TOP brings an existing ToursActivity forward and
				// removes the screens above it.
				if(locationManager != null)
					locationManager.removeUpdates(MapActivity.this);
				startActivity(new Intent(MyApp.get_cur_cntxt(),ToursActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				overridePendingTransition(0, R.anim.slide_right_activity);
			}
        }
    };

    View.OnClickListener currentLocationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            locationOnClickM();
		}
	};
	
	/**
	 * Polls every 3 seconds for a GPS last-known fix, restarting itself until one exists or the
	 * manager is null. The fix is then handed to onLocationChanged to draw the location marker.
	 * onActivityResult starts it.
	 */
	CountDownTimer fetchLocationTimer = new CountDownTimer(3000, 1000) {

        public void onTick(long millisUntilFinished){}
        public void onFinish() {
        	if(locationManager==null)
        		return;
        	if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
        		fetchLocationTimer.start();
        	else{
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        		myLocationPoint  = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
        		onLocationChanged(currentLocation);
        	}
        }
                  
    };
    Location currentLocation;

    View.OnClickListener siteListClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		loadSiteList();
    	}
    };
    
    ArrayList<Site> openedList,neighbourSiteList;
    
    /**
     * A site marker needs two taps unless it is already expanded. Neighbours and sites in
     * openedList open SitesActivity at once. Any other site is added to openedList and its icon
     * swapped for the labelled bitmap, found by title among the overlays. Because setMarkerUI
     * consults openedList, an expanded marker stays expanded after later rebuilds. Any exception
     * is printed and swallowed, and the click is always reported as handled.
     */
    OnMarkerClickListener markerClickListener = new OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker marker, MapView mapView) {
				 try{
					 Site currentSite = getSiteFromTitle(marker.getTitle());
								
					 if (neighbourSiteList.contains(currentSite) || openedList.contains(currentSite)){
                         // The intro and wrap-up sites are spliced in first, so the index found
                         // next matches the list SitesActivity receives.
                         addIntroWrappingUpSites();
						 int position = getIndexFromTitle(marker.getTitle());
						 if(position != -1){
							 postMarkerGoToCardEvent(currentSite);
							 navigateToSiteScreen(position) ;
						 }
					 } else {
						// This index and the order label come from siteList as it stands, before
						// any splice the expand path has not performed.
						int position = getIndexFromTitle(currentSite.getSiteName());
						openedList.add(currentSite);
						Bitmap bitmap = createCustomMarkerLayout(currentSite,position);
						int positionOnMap = getMarkerPositionOnMap(currentSite.getSiteName());
						
						postMarkerOpenedEvent(currentSite);
						updateMarker((Marker)map.getOverlays().get(positionOnMap), currentSite, bitmap, position);
					 }
				 }catch(Exception exception){
					 System.out.println(""+exception);
				 }
		
			return true;
				
		}
	};
            

    /**
     * Toggles the refreshment layer. A non-empty list means the layer is on: it is cleared, the
     * icon reset and the overlays emptied with the location marker carried over. Otherwise the
     * list is loaded from the database and the icon switched on only when results exist, with a
     * toast for none. In both cases the rebuild below redraws what the lists now hold.
     */
    View.OnClickListener foodCourtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The analytics parameters start from MyApp's location data with the button name
            // added.
            HashMap<String, String> eventParams = MyApp.getInstance().getLocationData();
            eventParams.put(MyApp.get_cur_cntxt().getString(R.string.Button_Name),"restaurants");
            FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.Map_View_Special_Button),eventParams);
            if(foodCourtList.size() > 0){
                foodCourtList.clear();
                foodCourtImageView.setImageResource(R.drawable.food_court);

                Overlay myLocationOverlay = null ;
                OverlayManager overlayManager = map.getOverlayManager();
                List<Overlay> overlays = map.getOverlays();
                MyApp.logD(overlayManager.size() +" "+ overlays.size());
                if(isMyLocationMarked)
                	myLocationOverlay = map.getOverlays().get(0);
                map.getOverlays().clear();
				if(isMyLocationMarked)
					map.getOverlays().add(0, myLocationOverlay);
                map.invalidate();
            }
            else{
            	foodCourtList = dbManager.getAllFoodCourts();
                if(foodCourtList.size() > 0){
                	foodCourtImageView.setImageResource(R.drawable.food_court_on);
                }else{
                	Toast.makeText(MyApp.get_cur_cntxt(), R.string.no_refreshment_stalls_available_, Toast.LENGTH_SHORT).show();
                }

            }
            reassignMarkerAccordingToCurrentBox(false);
        }
    };
    
    /**
     * Same toggle as the refreshment layer, but an empty result just leaves the icon off without a
     * toast.
     */
    View.OnClickListener restRoomsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> eventParams = MyApp.getInstance().getLocationData();
            eventParams.put(MyApp.get_cur_cntxt().getString(R.string.Button_Name),"restrooms");
            FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.Map_View_Special_Button),eventParams);
            
            if(restRoomsList.size() > 0){
                restRoomsList.clear();
                restRoomImageView.setImageResource(R.drawable.washroom);

                Overlay myLocationOverlay = null ;
                OverlayManager overlayManager = map.getOverlayManager();
                List<Overlay> overlays = map.getOverlays();
                MyApp.logD(overlayManager.size() +" "+ overlays.size());
                if(isMyLocationMarked)
                	myLocationOverlay = map.getOverlays().get(0);
                map.getOverlays().clear();
				if(isMyLocationMarked)
					map.getOverlays().add(0, myLocationOverlay);
                map.invalidate();
            }else{
            	restRoomsList = dbManager.getAllRestRooms();
                if(restRoomsList.size() > 0){
                	restRoomImageView.setImageResource(R.drawable.washroom_on);
                }
            }
            reassignMarkerAccordingToCurrentBox(false);
        }
    };

    
    /**
     * Same toggle for photo spots; an empty result also leaves the icon off silently.
     */
    View.OnClickListener photoLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	HashMap<String, String> eventParams = MyApp.getInstance().getLocationData();
            eventParams.put(MyApp.get_cur_cntxt().getString(R.string.Button_Name),"photos");
            FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.Map_View_Special_Button),eventParams);
            if(photoLocationList.size() > 0){
                photoLocationList.clear();
                photoLocationImageView.setImageResource(R.drawable.camera);

                Overlay myLocationOverlay = null ;
                OverlayManager overlayManager = map.getOverlayManager();
                List<Overlay> overlays = map.getOverlays();
                MyApp.logD(overlayManager.size() +" "+ overlays.size());
                if(isMyLocationMarked)
                	myLocationOverlay = map.getOverlays().get(0);
                map.getOverlays().clear();
				if(isMyLocationMarked)
					map.getOverlays().add(0, myLocationOverlay);
                map.invalidate();
            }else{
            	photoLocationList = dbManager.getAllPhotoLocations();
                if(photoLocationList.size() > 0){
                	photoLocationImageView.setImageResource(R.drawable.camera_on);
                }
            }
            reassignMarkerAccordingToCurrentBox(false);
        }
    };
    
	/**
	 * Consumes taps on amenity markers, so tapping them has no effect.
	 */
	private Marker.OnMarkerClickListener markerInternalClickListener = new Marker.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker marker, MapView mapView) {			
			return true;
		}
	};
	
	private void initializeViews() {
		map = (MapView)findViewById(R.id.map);
		currentLocationImageView = (ImageView)findViewById(R.id.show_current_location_imageView2);
		foodCourtImageView = (ImageView)findViewById(R.id.food_court_ImageView02);
		restRoomImageView = (ImageView)findViewById(R.id.restroom_ImageView01);
		photoLocationImageView = (ImageView)findViewById(R.id.photo_location_ImageView03);
		tourNameTextView = (TextView)findViewById(R.id.site_name_textView1);
		noAccurateLocationTextView = (TextView)findViewById(R.id.no_accurate_location_textView1);
		tapToViewTextView = (TextView)findViewById(R.id.tap_to_view_textView1);
		// Hidden until onLocationChanged reports a fix less precise than 10 metres.
		noAccurateLocationTextView.setVisibility(View.GONE);
		logoImageView = (ImageView)findViewById(R.id.logo_imageview);
		dummyImageView = (ImageView)findViewById(R.id.dummy_map_imageView2);
		siteListImageView = (ImageView)findViewById(R.id.site_list_imageView2);
    }

    private ArrayList<PhotoLocation> photoLocationList;

    @Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans the visible lifetime, from onStart to onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	} 

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // However the screen goes (back and the logo already stop the updates), it takes no more
        // fixes and stops polling for one.
        if(locationManager!=null)
            locationManager.removeUpdates(this);
        fetchLocationTimer.cancel();
        super.onDestroy();
    }
    
    private void showdDownloadMapsFromSettingsPopup() {
        // Built with the shared context, which onCreate and onResume point at this activity. OK
        // dismisses the dialog and moves on to the location lookup.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyApp.get_cur_cntxt());
        String message = getString(R.string.download_map_from_the_settings_screen_text);
        alertDialogBuilder.setTitle(getString(R.string.remaining_tiles_download_title)).
        setMessage(message)
        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    	dialog.cancel();
		    	setMyLocationGps();
		    }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
          
    private void loadSiteList(){
    	// The splice happens before siteList is sent, so the list screen gets the intro and
    	// wrap-up sites at its ends.
    	addIntroWrappingUpSites();
    	Intent sitesListIntent = new Intent();
        sitesListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An ArrayList goes in as a Serializable extra, so each Site must be serializable when the
        // intent is delivered.
        sitesListIntent.putExtra("SiteList", siteList);
    	sitesListIntent.setClass(MyApp.get_cur_cntxt(), SitesListActivity.class);
    	startActivity(sitesListIntent);
    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	
    }
    
    
    
    private void addFirstThreeToNeighbourList(){
    	// Stops at three or at the list's end, whichever comes first; an empty tour adds nothing.
    	for (int i = 0; i < siteList.size() && i < 3; i++) {
    		neighbourSiteList.add(siteList.get(i));
		}
    }

    /**
     * A null manager means location was never set up, for example because permission was refused,
     * so only a toast appears. Otherwise the GPS last-known fix replaces myLocationPoint when
     * present; a null fix keeps the previous point. With GPS on and a point known, it zooms to
     * that point's box at its maximum zoom.
     */
    private void locationOnClickM(){
        if(locationManager==null){
            Toast.makeText(this,getResources().getString(R.string.not_granted_location),Toast.LENGTH_SHORT).show();
        }else if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){

            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(currentLocation!=null){
                myLocationPoint  = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            }

            // isGpsEnabled is the last recorded state, not a fresh check; a false value offers the
            // settings dialog with the locate-button message.
            if(isGpsEnabled){
                if(myLocationPoint != null){
                    ScrollBox box = MyApp.getBoxOfGeoPoint(myLocationPoint);
                    // geoOfInterest is set before setZoom, because setZoom raises onZoom, which
                    // must resolve the same box. Since the level equals the box's maximum, onZoom
                    // does not clamp it.
                    geoOfInterest = myLocationPoint ;
                    int maxZoom = box.getMaxZoom();
                    mapController.setZoom(maxZoom);
                    setScrollBox(box);
                    map.getController().animateTo(myLocationPoint);
                }else
                    Toast.makeText(MyApp.get_cur_cntxt(), "Waiting for location", Toast.LENGTH_SHORT).show();
            }else{
                handleGpsDisabled(true);
            }
        }
    }

    /**
     * Builds a new list in the order of the ", "-separated id string and stamps each site with its
     * 1-based place. Example: order "7, 3, 9" with the database returning sites 3, 7, 9 gives 7,
     * 3, 9 with orders "1", "2", "3". Ids with no matching site are skipped, sites absent from the
     * string are dropped, and a separator without the space leaves "7,3" as one id that matches
     * nothing.
     */
    private ArrayList<Site> reOrderSites(String order, ArrayList<Site> siteList) {
		ArrayList<Site> reOrdered_SitesList = new ArrayList<>();
		ArrayList<String> sitesOrderList = new ArrayList<>(Arrays.asList(order.split(", ")));
		for(int i=0;i<sitesOrderList.size();i++){
			for(int j=0;j<siteList.size();j++){
				if(sitesOrderList.get(i).equals(siteList.get(j).getSiteId())){
					reOrdered_SitesList.add(siteList.get(j));
					// setSiteOrder mutates the Site object itself. An id listed twice adds the
					// same object twice, and both entries carry the later number.
					reOrdered_SitesList.get(reOrdered_SitesList.size()-1).setSiteOrder(""+(i+1));
				}
			}
		}
		return reOrdered_SitesList;
	}

	private void setMyLocationGps(){
        // Same permission flow as initializeLocationManager, but a grant resumes setMyLocationGpsM
        // through REQ_CODE_SET_MY_LOCATION.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setMyLocationGpsM();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if ( permissionCheck == PackageManager.PERMISSION_GRANTED) {
                setMyLocationGpsM();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, getResources().getString(R.string.request_location), Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_CODE_SET_MY_LOCATION);
            }
        }
    }
	
	private void setMyLocationGpsM(){
        // Rebuilds the manager and its update requests before reading the GPS state.
        initializeLocationManagerHelpM();
		isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(isGpsEnabled) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Location currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The last-known fix may be null; onLocationChanged ignores null, so no marker
                // appears until a real update arrives.
                onLocationChanged(currentLocation);
            }
        }else{
            handleGpsDisabled(false);
        }
	}
	
	/**
	 * The flag only picks the message: true from the locate button, false from the tour-start
	 * lookup. OK opens the system location settings for a result, and onActivityResult re-checks
	 * GPS on return; the negative button only dismisses.
	 */
	private void handleGpsDisabled(boolean isClickLocationClicked){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyApp.get_cur_cntxt());
		String message = isClickLocationClicked ? "We recommend that you enable GPS on to view current location" 
												: "We recommend that you enable GPS on to navigate the tour.";
		alertDialogBuilder.setTitle("GPS Recommended").
		setMessage(message)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    	dialog.cancel();
		    	startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		    }
	   }).setNegativeButton("Continue without GPS",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    	dialog.cancel();
		    }
	   });
	   AlertDialog alertDialog = alertDialogBuilder.create();
	   alertDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(locationManager == null)
	    	initializeLocationManager();
	    if(locationManager != null){
	    	isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    if(isGpsEnabled && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)){
		    	if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
		    		fetchLocationTimer.start();
		    }
	    }
	}

	/**
	 * Places a marker for each site in siteList and for each entry in the amenity lists. Lists
	 * that are toggled off are empty and draw nothing.
	 */
	private void markSites(List<Site> sites) {
		for(int i = 0; i < siteList.size(); i++){
				// A latitude or longitude of exactly 0.0 is taken as missing coordinates, and that
				// site gets no marker.
				if(siteList.get(i).getSiteLatitude()!=0.0 && siteList.get(i).getSiteLongitude()!=0.0){
					GeoPoint point = new GeoPoint(siteList.get(i).getSiteLatitude(), siteList.get(i).getSiteLongitude());
					addSiteMarker(point, siteList.get(i), i+1);
				}
		}
		
		if(foodCourtList.size() > 0){
			for(int i = 0; i < foodCourtList.size(); i++){		
				GeoPoint point = new GeoPoint(foodCourtList.get(i).getFoodCourtLatitude(), foodCourtList.get(i).getFoodCourtLongitude());
				addFoodCourtMarkers(point, i);
			}
		}
		
		if(restRoomsList.size() > 0){
			for(int i = 0; i < restRoomsList.size(); i++){					
				GeoPoint point = new GeoPoint(restRoomsList.get(i).getRestRoomLatitude(), restRoomsList.get(i).getRestRoomLongitude());
				addRestRoomMarkers(point);
			}
		}
		
		if(photoLocationList.size() > 0){
			for(int i = 0; i < photoLocationList.size(); i++){				
				GeoPoint point = new GeoPoint(photoLocationList.get(i).getPhotoLocationLatitude(), photoLocationList.get(i).getPhotoLocationLongitude());
				addPhotoLocationMarkers(point);
			}
		}

	}
    
	
	private void addSiteMarker(GeoPoint p, Site site, int position){			
		// setMarkerUI leaves the new marker in the marker field, which is why the listener is
		// attached through that field.
		setMarkerUI(p, site, position);	
		marker.setOnMarkerClickListener(markerClickListener);
	}

	/**
	 * Linear search of the overlays for the first marker whose title equals the given one; returns
	 * -1 when none does. Each overlay is cast to Marker.
	 */
	private int getMarkerPositionOnMap(String markerTitle){
		int position = -1 ;
		for(int i=0; i<map.getOverlays().size(); i++){
			if(((Marker)map.getOverlays().get(i)).getTitle()!=null 
					&& ((Marker)map.getOverlays().get(i)).getTitle().length() >0
					&& ((Marker)map.getOverlays().get(i)).getTitle().equals(markerTitle)){
				return i;
			}
		}
		return position;
	}

	private void addIntroWrappingUpSites() {
		if(introSites.size() > 0){
			if(!siteList.get(0).getSiteId().equals(introSites.get(0).getSiteId()))
				siteList.add(0, introSites.get(0));
		}
		if(wrapSites.size() > 0){
			if(!siteList.get(siteList.size()-1).getSiteId().equals(wrapSites.get(0).getSiteId()))
				siteList.add(wrapSites.get(0));
		}
	}

	private void addFoodCourtMarkers(GeoPoint point, int position){						
		// Amenity markers get a fixed icon and no title, so title lookups never match them.
		Marker marker = new Marker(map);
		marker.setPosition(point);
		marker.setIcon(ContextCompat.getDrawable(MyApp.get_cur_cntxt(), R.drawable.marker_food_court));
		map.getOverlays().add(marker);
		marker.setOnMarkerClickListener(markerInternalClickListener);
		
		map.invalidate();
	}
	
	private void addRestRoomMarkers(GeoPoint point){
						
		marker = new Marker(map);
		marker.setPosition(point);
		marker.setIcon(getResources().getDrawable(R.drawable.marker_restroom));
		map.getOverlays().add(marker);
		marker.setOnMarkerClickListener(markerInternalClickListener);
		
		map.invalidate();
	}
	
	private void addPhotoLocationMarkers(GeoPoint point){	
		marker = new Marker(map);
		marker.setPosition(point);	
		marker.setIcon(ContextCompat.getDrawable(MyApp.get_cur_cntxt(), R.drawable.marker_camera));
		map.getOverlays().add(marker);
		marker.setOnMarkerClickListener(markerInternalClickListener);
				
		map.invalidate();
	}

	private void setMarkerUI(GeoPoint p, Site site, int position) {
		
		// Intro and wrap-up sites never get a map marker. Neighbours and expanded sites get the
		// labelled bitmap; all others get the compact icon showing only their order number.
		if((introSites.size()<=0 || !site.getSiteId().equals(introSites.get(0).getSiteId())) 
				&& (wrapSites.size()<=0 || !site.getSiteId().equals(wrapSites.get(0).getSiteId()))){
			    Bitmap bitmap;
				if(neighbourSiteList.contains(site) || openedList.contains(site)){
					bitmap = createCustomMarkerLayout(site,position);	
				} else {
					bitmap = createMarkerIconBitamp(site, position);					
				}
			    marker = new Marker(map);
				updateMarker(marker, site, bitmap, position);			
				marker.setPosition(p);
				// Anchors the icon's left edge, vertically centred, on the site's point, so the
				// label extends to the right.
				marker.setAnchor(0, 0.5f);	
				// The title is the site name, which every tap lookup matches on. With two sites of
				// the same name, the lookups find the first of them.
				marker.setTitle(site.getSiteName());
				marker.setAlpha(0.7f);
				map.getOverlays().add(marker);	
		}
	}

	private Bitmap createCustomMarkerLayout(Site site,int position) {
		// Inflated against a throwaway parent so the layout's parameters apply without attaching
		// it anywhere. Only the resulting bitmap is used.
		LinearLayout markerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.marker, new LinearLayout(MapActivity.this), false );
	    TextView titleTextView = (TextView) markerLayout.findViewById(R.id.title);
	    // Tags the title with the site's index in siteList.
	    titleTextView.setTag(Integer.valueOf(position));
	    titleTextView.setText(site.getSiteName());
	    
	    TextView orderTextView = (TextView) markerLayout.findViewById(R.id.marker_order);
	    orderTextView.setText(site.getSiteOrder());
	    
	    // Measures with UNSPECIFIED, once the texts are set, so the layout takes its natural size.
	    // Laying it out at that size gives the drawing cache non-zero dimensions.
	    markerLayout.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
	    markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
	    
	    markerLayout.setDrawingCacheEnabled(true);
	    markerLayout.buildDrawingCache();
	    Bitmap bm = markerLayout.getDrawingCache();
	    
	    return bm ;
	}

	/**
	 * Same rendering as the site label, showing only the monument's name; the order text keeps the
	 * layout's default.
	 */
	private Bitmap createMonumentMarkerLayout() {
		LinearLayout markerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.marker, new LinearLayout(MapActivity.this), false );
	    TextView titleTextView = (TextView) markerLayout.findViewById(R.id.title);
	    titleTextView.setText(MyApp.get_cur_selected_monument().getName());
	    
	    markerLayout.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
	    markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
	    
	    markerLayout.setDrawingCacheEnabled(true);
	    markerLayout.buildDrawingCache();
	    Bitmap bm = markerLayout.getDrawingCache();
	    
	    return bm ;
	}

	/**
	 * The compact icon carries only the order number set by reOrderSites.
	 */
	private Bitmap createMarkerIconBitamp(Site site,int position) {
		LinearLayout markerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.marker_icon, new LinearLayout(MapActivity.this), false );
	    TextView orderTextView = (TextView) markerLayout.findViewById(R.id.marker_order);
	    orderTextView.setText(site.getSiteOrder());
	    markerLayout.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
	    markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
	    markerLayout.setDrawingCacheEnabled(true);
	    markerLayout.buildDrawingCache();
	    Bitmap bm = markerLayout.getDrawingCache();
	    
	    return bm ;
	}


	private void updateMarker(Marker marker,Site site,Bitmap bitmap,int position) {
		// Only the icon changes; the marker's position and title stay as they were. The invalidate
		// redraws the map.
		marker.setIcon(new BitmapDrawable(getResources(), bitmap));
    	map.invalidate();
	}
	
	/**
	 * Returns the index of the first site whose name equals the title, or -1. The index refers to
	 * siteList as it stands at the call.
	 */
	private int getIndexFromTitle(String title){
		int currentPosition = -1;
		for(int i = 0; i < siteList.size(); i++)
			if(siteList.get(i).getSiteName().toString().equals(title)){
				currentPosition = i;
				break;
			}
		return currentPosition;
	}
	
	/**
	 * Never returns null: with no match it returns a fresh empty Site, which fails the list checks
	 * in the marker listener.
	 */
	private Site getSiteFromTitle(String title){
		Site site = new Site();
		for(int i = 0; i < siteList.size(); i++)
			if(siteList.get(i).getSiteName().toString().equals(title)){
				site = siteList.get(i);
				break;
			}
		return site;
	}

	public void setScrollBox(ScrollBox box){
		
		// The scroll limits always follow the given box, even when its id equals the current one.
		map.setScrollableAreaLimit(box.getTheScrollBox());
		
		// Markers are rebuilt only on a change of box, so repeated calls for the same box are
		// cheap.
		if(box.getBoxId() != cur_box_id){
			cur_box_id = box.getBoxId();
			reassignMarkerAccordingToCurrentBox(true);
		}
	}
	
	private void reassignMarkerAccordingToCurrentBox(boolean setCenter){
		// The current-location marker, when present, is always kept at index 0
		Overlay myLocationOverlay = null ;
		OverlayManager overlayManager = map.getOverlayManager();
		List<Overlay> overlays = map.getOverlays();
		MyApp.logD(overlayManager.size() +" "+ overlays.size());
		if(isMyLocationMarked)
			myLocationOverlay = map.getOverlays().get(0);
		// The sites and amenities are drawn only when MyApp holds exactly four boxes and the
		// current box is the monument's. Otherwise the whole map shows just the single monument
		// marker.
		if(MyApp.scrollBoxes.size() == 4 && cur_box_id == MyApp.indexOfMonument){
			map.getOverlays().clear();
    		map.invalidate();
    		markSites(siteList);
    		if(setCenter){
    			mapCenter = new GeoPoint(MyApp.get_cur_selected_monument().getLatitude(), MyApp.get_cur_selected_monument().getLongitude());    	    	    	    		
    	    	mapController.setCenter(mapCenter);
    		}
			map.invalidate();
		}else{
			showMonumentMarker(setCenter);
		}
		if(isMyLocationMarked)
			map.getOverlays().add(0, myLocationOverlay);
		
		// Both branches clear the overlays, so the double-tap overlay is added exactly once per
		// rebuild, last in the list.
		map.getOverlays().add(doubleTapOverlay);
	}

	/**
	 * Replaces all overlays with one labelled marker for the monument, optionally recentring on
	 * it.
	 */
	private void showMonumentMarker(boolean setCenter) {
		GeoPoint monumentGeoPoint = new GeoPoint(MyApp.get_cur_selected_monument().getLatitude(), MyApp.get_cur_selected_monument().getLongitude());
		map.getOverlays().clear();
    	map.invalidate();
    	
    	if(setCenter){
    		mapController.setCenter(monumentGeoPoint);
            mapController.animateTo(monumentGeoPoint);
    	}
        Marker monumentMarker = new Marker(map);
        monumentMarker.setTitle(MyApp.get_cur_selected_monument().getName());
        monumentMarker.setAnchor(0, 0.5f);				  
        monumentMarker.setIcon(new BitmapDrawable(getResources(), createMonumentMarkerLayout()));
        monumentMarker.setPosition(monumentGeoPoint);
        monumentMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {			
			@Override
			public boolean onMarkerClick(Marker marker, MapView mapView) {
					// Tapping zooms into the monument's box at its minimum zoom. geoOfInterest is
					// set first so the onZoom raised by setZoom resolves to the same box, and
					// setScrollBox then swaps the monument marker for the sites.
					ScrollBox box = MyApp.scrollBoxes.get(MyApp.indexOfMonument);
					geoOfInterest = marker.getPosition() ;
					mapController.setZoom(box.getMinZoom());
					setScrollBox(box);
				return false;
			}
		});
        
        map.getOverlays().add(monumentMarker);
    	map.invalidate();
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent zoomEvent) {
		
        int zoomLevel = zoomEvent.getZoomLevel(); 
        if(!isZoomProcessing){
	        ScrollBox box = MyApp.getBoxOfGeoPoint(geoOfInterest);
	        int minZoom = box.getMinZoom();
	        int maxZoom = box.getMaxZoom();
	        boolean isZoomIn = zoomLevel > previousZoomLevel;
	        if(zoomLevel == minZoom && isZoomIn){   	
	        	// The flag marks that the following setZoom is this method's own. Its nested event
	        	// skips the checks and falls through to record the level and clear the flag.
	        	isZoomProcessing = true;
	        	mapController.setZoom(minZoom);
	        	setScrollBox(box);
	        	// The map is already at minZoom, so setZoom raises no nested zoom event: the level
	        	// is recorded and the flag cleared here.
	        	previousZoomLevel = zoomLevel;
	        	isZoomProcessing = false;
	        	return true;			
	        }else if(zoomLevel < minZoom){
	        	if(isZoomIn){
	        		isZoomProcessing = true;
	        		mapController.setZoom(minZoom);
	        		setScrollBox(box);
	        		return true;
	        	}else{
	        		int pId = box.getParentBoxId();
	        		// Having already been below this box's minimum means the parent box was left
	        		// too, so the move goes one more level up.
	        		if(previousZoomLevel < minZoom){
	        			pId = MyApp.scrollBoxes.get(pId).getParentBoxId();
	        		}
	        		// A parent id of -1 means there is no outer box, so the zoom-out is simply
	        		// accepted.
	        		if(pId > -1){
	        			isZoomProcessing = true;
	        			ScrollBox pBox = MyApp.scrollBoxes.get(pId);
	        			mapController.setZoom(pBox.getMaxZoom());
	        			setScrollBox(pBox);
	        			return true;
	        		}
	        	}
	        }
	        // The box is switched before clamping, so the nested event from setZoom sees the new
	        // box's markers already in place.
	        if(zoomLevel > maxZoom){
	        	isZoomProcessing = true;
	        	setScrollBox(box);
	        	mapController.setZoom(maxZoom);
	        	return true;
	        }
        }
        previousZoomLevel = zoomLevel;
        isZoomProcessing = false ;
		return true;
	}
	
	/**
	 * Draws nothing. It records the double-tap point as geoOfInterest and returns false, so the
	 * map still performs its own double-tap zoom, which onZoom then checks against that point's
	 * box.
	 */
	class DoubleTapOverlay extends Overlay{

		public DoubleTapOverlay(Context ctx) {
			super(ctx);
		}
		
		@Override
		protected void draw(Canvas c, MapView osmv, boolean shadow) {
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e, MapView mapView) {
			geoOfInterest = (GeoPoint) mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
			return false;
		}

	}
	
	// Places the current-location marker and refreshes the neighbouring sites
	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			myLocationPoint  = new GeoPoint(location.getLatitude(), location.getLongitude());
			Marker marker = new Marker(map);
			marker.setPosition(myLocationPoint);
			// getAccuracy is in metres; a fix worse than 10 m shows the low-accuracy notice.
			if(location.getAccuracy() > 10){
				noAccurateLocationTextView.setVisibility(View.VISIBLE);
			}else{
				noAccurateLocationTextView.setVisibility(View.GONE);
			}
			marker.setIcon(ContextCompat.getDrawable(MyApp.get_cur_cntxt(), R.drawable.navigator));

			// The marker at index 0 is replaced rather than stacked, keeping exactly one location
			// marker once it is marked.
			if(isMyLocationMarked){
				map.getOverlays().remove(0);
				map.getOverlays().add(0,marker);
			} else{
				map.getOverlays().add(0,marker);
				isMyLocationMarked = true ;
			}
			
			GeoPoint markerPoint = marker.getPosition();
			
			// An empty neighbour result keeps the previous neighbours, so labels do not all
			// collapse when no site is near.
			ArrayList<Site> tempSiteList = MyApp.getNeighbours(siteList, markerPoint);
			if(tempSiteList.size() > 0){
				neighbourSiteList = tempSiteList;
			}
			// The rebuild redraws the sites with the new neighbour labels and carries over the
			// location marker just placed.
			reassignMarkerAccordingToCurrentBox(false);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * The position indexes the spliced siteList, which is sent whole together with the tour's card
	 * order, so SitesActivity opens on the same site.
	 */
	private void navigateToSiteScreen(int position){
        HashMap<String, String> eventParams = MyApp.getInstance().getLocationData();
        eventParams.put(MyApp.get_cur_cntxt().getString(R.string.site_id), siteList.get(position).getSiteId());
        FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.Map_View_Site_Selected),eventParams);
				   
		Intent sitesIntent = new Intent();
				
		sitesIntent.setClass(this, SitesActivity.class);
		sitesIntent.putExtra("sites", siteList);
		sitesIntent.putExtra("isNotIntroSite",true);
		sitesIntent.putExtra("selectedSitePosition", position);
		sitesIntent.putExtra("from_map", true);
		sitesIntent.putExtra("cardsOrder", my_tour_m.getTour_Cards());
		startActivity(sitesIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; the timed event is ended and location updates are
		// stopped afterwards.
		super.onBackPressed();
		FlurryAgent.endTimedEvent(getString(R.string.Start_Tour));
        if(locationManager!=null)
		locationManager.removeUpdates(this);
	}

	/**
	 * Logs the tour id and the expanded site's name. The event name string doubles as the key for
	 * the site name.
	 */
	private void postMarkerOpenedEvent(Site currentSite){
		Map<String, String> eventParams = MyApp.getInstance().getLocationData();
		eventParams.put(getString(R.string.Tour_ID), ""+my_tour_m.getTour_id());
		eventParams.put(getString(R.string.Point_Clicked_to_Expand), currentSite.getSiteName());
		FlurryAgent.logEvent(getString(R.string.Point_Clicked_to_Expand), eventParams);
	}
	
	/**
	 * Same logging for a tap that opens the site's cards.
	 */
	private void postMarkerGoToCardEvent(Site currentSite){
		Map<String, String> eventParams = MyApp.getInstance().getLocationData();
		eventParams.put(getString(R.string.Tour_ID), ""+my_tour_m.getTour_id());
		eventParams.put(getString(R.string.Point_clicked_to_go_to_card), currentSite.getSiteName());
		FlurryAgent.logEvent(getString(R.string.Point_clicked_to_go_to_card), eventParams);
	}

}
