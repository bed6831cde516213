// Stand-in for Facebook Audience Network, which no registry here serves with its dependencies: an ad never fills.
package com.facebook.ads;

/** Any Audience Network ad; passed back to AdListener callbacks. */
public interface Ad {
}
