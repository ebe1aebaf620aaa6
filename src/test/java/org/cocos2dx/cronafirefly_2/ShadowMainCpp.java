package org.cocos2dx.cronafirefly_2;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// Records MainCpp's calls into the native game library (cocos2dcpp), which tests don't load.
@Implements(MainCpp.class)
public class ShadowMainCpp extends ShadowActivity {
	final List<String> nativeCalls = new ArrayList<String>();

	@Implementation
	public void paymentDone(String item, boolean consume) {
		nativeCalls.add("paymentDone " + item + " " + consume);
	}

	@Implementation
	public void consumePurchase(String item) {
		nativeCalls.add("consumePurchase " + item);
	}
}
