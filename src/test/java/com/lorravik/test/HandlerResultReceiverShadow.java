// Test-only: Robolectric's own ResultReceiver shadow calls onReceiveResult on the sender's thread.
// With this shadow in its place the platform code runs, which posts each result to the receiver's
// Handler as the host does.
package com.lorravik.test;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * With no methods declared, every ResultReceiver call runs the platform implementation unchanged.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiverShadow {
}
