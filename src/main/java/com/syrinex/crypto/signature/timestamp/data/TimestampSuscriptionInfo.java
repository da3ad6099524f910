package com.syrinex.crypto.signature.timestamp.data;

import java.util.Date;

/**
 * Subscription of a user to a timestamp service.
 */
public interface TimestampSuscriptionInfo {
	/**
	 * @return name of the subscription
	 */
	public String getName();

	/**
	 * @return first day of the subscription
	 */
	public Date getBegin();

	/**
	 * @return last day of the subscription
	 */
	public Date getEnd();

	/**
	 * @return timestamp tokens the subscription gives
	 */
	public int getMaxTimestampTokens();

	/**
	 * @return timestamp tokens still available
	 */
	public int getAvailableTimestampTokens();

	/**
	 * @return renewal type of the subscription
	 */
	public int getType();
}
