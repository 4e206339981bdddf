/*
 * Map screen that adds nothing to MapAbstract except returning itself from setContext.
 */
package pt.aldalor.thesam.map;

import android.content.Context;
import android.os.Bundle;

public class TracePublicMap extends MapAbstract {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Context setContext() {
        return this;
    }
}
