// Stand-in for the old AdMob SDK, which is not served: the type of an ad handed to an AdListener.
package com.google.ads;

public interface Ad {
}
