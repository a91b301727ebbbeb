package com.tellalin.sdk.userinterface.view;

import android.content.Context;
import android.location.Location;

import com.tellalin.nexagemraid.LocationCallback;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.userinterface.card.BaseCard;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewShowCaseLayout;

/**
 * Creates and holds a single MRAID layout. Every method except obtainLayout uses layout directly,
 * so obtainLayout must be called first.
 */
public class MraidLayoutHolder {
  private TellalinMRAIDViewLayout layout;
  private final boolean expandable;
  private final int adType;
  private final Context context;
  private boolean showCase;
  private String showCaseUrl;

  /**
   * @param context    App Context
   * @param expandable Is expandable Layout ?
   * @param adType     Ad type
   */
  public MraidLayoutHolder(Context context, boolean expandable, int adType) {
    // This constructor leaves showCase false, so obtainLayout always builds the plain layout.
    this.context = context;
    this.expandable = expandable;
    this.adType = adType;
  }

  /**
   * @param context    App Context
   * @param expandable Is expandable Layout ?
   * @param showCase   Does Layout need to be showcased ?
   * @param showCaseUrl Showcase URL
   * @param adType     Ad type
   */
  public MraidLayoutHolder(Context context, boolean expandable, boolean showCase, String showCaseUrl, int adType) {
    this.context = context;
    this.expandable = expandable;
    this.adType = adType;
    this.showCase = showCase;
    this.showCaseUrl = showCaseUrl;
  }

  public TellalinMRAIDViewLayout obtainLayout() {
    // The layout is built once. Later calls return the same instance even if showCase or
    // showCaseUrl would pick a different type.
    if(this.layout == null) {
      if(showCase) {
        this.layout = new TellalinMRAIDViewShowCaseLayout(this.context, this.expandable,showCaseUrl);
      }else {
        this.layout = new TellalinMRAIDViewLayout(this.context, this.expandable);
      }
    }
    return this.layout;
  }

  public void fireHeadingChange(double heading) {
    layout.fireHeadingChange(heading);
  }

  public void fireTilt(double x, double y, double z) {
    layout.fireTilt(x,y,z);
  }

  /**
   * @param color Background color
   */
  public void setBackground(int color) {
    layout.setBackgroundColor(color);
  }

  /**
   * @param currentLocation Current Location
   */
  public void setCurrentLocation(Location currentLocation) {
    layout.setCurrentLocation(currentLocation);
  }

  /**
   * @param currentNetworkType Current Network
   */
  public void setCurrentNetwork(String currentNetworkType) {
    layout.setCurrentNetwork(currentNetworkType);
  }

  /**
   * @param baseUrl        BaseUrl
   * @param html           Creative HTML
   * @param callback       Native Location Call back
   * @param card           Holder
   */
  public void loadContent(final String baseUrl, final String html, LocationCallback callback, BaseCard card){
      // Both branches load the same content; only adType 2 also starts Moat WebView tracking, and
      // it does so after the load.
      if(adType==2){
        layout.loadContent(baseUrl, html, callback,adType, card);
        MoatManager.getInstance().getMoatTracker().startWebViewTracking();
      }else{
        layout.loadContent(baseUrl, html, callback,adType, card);
      }
  }

  /**
   * Passes a shake to the page
   */
  public void fireShake(){
    this.layout.fireShake();
  }

  /**
   * @return layout
   */
  public TellalinMRAIDViewLayout getLayout() {
    return layout;
  }
}
