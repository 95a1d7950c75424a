package com.belteza.api.video;

/**
 * A named output size, listed in the video dialog's resolution combo by its name.
 */
public class Resolution
{
    /**
     * All fields are final, so a listed resolution never changes.
     */
    private final String name;
    private final int width;
    private final int height;

    public Resolution(String name, int width, int height)
    {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public String toString()
    {
        // The combo shows this name, not the size.
        return name;
    }
}
