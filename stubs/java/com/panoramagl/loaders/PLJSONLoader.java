// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): names the JSON
// description of a panorama; the stand-in keeps the address and renders nothing.
package com.panoramagl.loaders;

public class PLJSONLoader implements PLILoader {

    private final String url;

    public PLJSONLoader(String url) {
        this.url = url;
    }
}
