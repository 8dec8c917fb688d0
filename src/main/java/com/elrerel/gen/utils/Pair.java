package com.elrerel.gen.utils;

/**
 * Two values kept together, such as a property's name and value.
 */
public class Pair<A, B>
{
    /**
     * Both fields are public and can be reassigned after construction.
     */
    public A first;
    public B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }
}
