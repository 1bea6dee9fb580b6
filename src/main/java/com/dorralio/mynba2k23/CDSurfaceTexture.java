/*
 * Adds nothing to SurfaceTexture but a distinct type, passing the engine's OpenGL texture name
 * unchanged to the superclass constructor.
 */
package com.dorralio.mynba2k23;

import android.graphics.SurfaceTexture;

/**
 * The engine's texture: a SurfaceTexture made from the name of an OpenGL texture that the engine
 * created, so that video and camera frames are drawn into it.
 */
public class CDSurfaceTexture extends SurfaceTexture {
    public CDSurfaceTexture(int texName) {
        super(texName);
    }
}
