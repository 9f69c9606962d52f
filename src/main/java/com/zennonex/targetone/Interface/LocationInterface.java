/*
 * Callback through which an implementer receives a Session via location_data.
 */
package com.zennonex.targetone.Interface;

import com.zennonex.targetone.Model.Session;

public interface LocationInterface {
    void location_data(Session session);

}
