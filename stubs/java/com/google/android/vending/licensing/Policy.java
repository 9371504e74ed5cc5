// Stand-in for Google's licensing library (no registry serves it): the reasons a licence check gives.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0;
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
