/*
 * Mutable holder of the subscription values: each setter stores its argument unchanged and the
 * matching getter returns it, with no checks, so dates may be null and token counts may be any
 * int.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.util.Date;

/**
 * Información de suscripción a un servicio de sellado de tiempo, tal como la envía el servidor.
 */
public class TimestampSuscriptionInfoImpl implements TimestampSuscriptionInfo
{
	private String name;
	private Date begin;
	private Date end;
	private int maxTimestampTokens;
	private int availableTimestampTokens;
	private int type;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it also changes this object.
	 */
	public Date getBegin()
	{
		return begin;
	}

	public void setBegin(Date begin)
	{
		this.begin = begin;
	}

	public Date getEnd()
	{
		return end;
	}

	public void setEnd(Date end)
	{
		this.end = end;
	}

	public int getMaxTimestampTokens()
	{
		return maxTimestampTokens;
	}

	public void setMaxTimestampTokens(int maxTimestampTokens)
	{
		this.maxTimestampTokens = maxTimestampTokens;
	}

	public int getAvailableTimestampTokens()
	{
		return availableTimestampTokens;
	}

	/**
	 * Not checked against the maximum, so the available count can exceed maxTimestampTokens.
	 */
	public void setAvailableTimestampTokens(int availableTimestampTokens)
	{
		this.availableTimestampTokens = availableTimestampTokens;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
