// Stand-in for the AdMob SDK's ad type (no ad network is reached).
package com.google.ads;

public interface Ad {
}
