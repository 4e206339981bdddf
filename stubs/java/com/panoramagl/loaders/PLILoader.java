// Stand-in for PanoramaGL (an OpenGL panorama renderer, not rebuilt here): a source of a panorama
// description that PLManager.load takes.
package com.panoramagl.loaders;

public interface PLILoader {
}
