package com.gartalin.opengl;

/**
 * Base of textures whose image follows changing data (titles with counts, folder covers); each
 * load builds the image from the current data.
 */
public abstract class AnimationTexture extends Texture {
}
