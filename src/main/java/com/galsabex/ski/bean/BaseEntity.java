package com.galsabex.ski.bean;

import java.io.Serializable;

/**
 * 实体基类: the server's id, kept when the bean travels as a Serializable extra.
 */
public class BaseEntity implements Serializable
{
    private Long id;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }
}
