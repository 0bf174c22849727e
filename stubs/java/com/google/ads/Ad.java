// Stand-in for the legacy Google AdMob SDK's Ad (closed SDK jar, not available here).
package com.google.ads;

public interface Ad {
}
