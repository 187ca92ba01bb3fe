/*
 * Receives a status code and a result list in one call.
 */
package com.opera.max.ui.v2;

import java.util.List;

public interface AvgSavingsListener {
    void onResult(int code, List result);
}
