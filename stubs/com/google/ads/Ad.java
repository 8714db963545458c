// Stand-in for the ad SDK, which no registry serves: an ad as its listener sees it.
package com.google.ads;

public interface Ad {
}
