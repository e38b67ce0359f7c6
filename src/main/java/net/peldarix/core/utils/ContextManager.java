/*
 * Lazily created, process-wide holder for one Context that other classes read. Until setContext is
 * called, getContext returns null.
 */
package net.peldarix.core.utils;

import android.content.Context;

public class ContextManager 
{
	private static ContextManager s_instance = null;
	private Context m_context = null;
	
	public static ContextManager getInstance()
	{
		if(s_instance == null)
			s_instance = new ContextManager();
		
		return s_instance;
	}
	
	public void setContext(Context context)
	{
		m_context = context;
	}
	
	public Context getContext()
	{
		return m_context;
	}
}
