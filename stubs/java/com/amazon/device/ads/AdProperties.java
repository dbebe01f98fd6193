// Stand-in for the Amazon Mobile Ads SDK's AdProperties: handed to onAdLoaded; the app reads none.
package com.amazon.device.ads;

public class AdProperties {
}
