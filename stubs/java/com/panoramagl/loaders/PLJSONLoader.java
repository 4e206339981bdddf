// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): names the JSON
// description of a panorama; the stand-in renders nothing, so it reads nothing from it.
package com.panoramagl.loaders;

public class PLJSONLoader implements PLILoader {

    public PLJSONLoader(String url) {
    }
}
