/*
 * Holds one leg's id, index, start harbour and end harbour, set in the constructor and returned
 * unchanged by the getters; the fields are package-visible.
 */
package net.peldarix.core.business.dao;

public class LegDescription {
	int m_id;
	int m_index;
	String m_harbourStart;
	String m_harbourEnd;
 
	/**
	 * Values are stored as given, with no checks, so null harbour names stay null.
	 */
	public LegDescription(int id, int index, String harbourStart, String harbourEnd){
		m_id = id;
		m_index= index;
		m_harbourStart = harbourStart;
		m_harbourEnd = harbourEnd;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return m_index;
	}

	/**
	 * @return the harbourStart
	 */
	public String getHarbourStart() {
		return m_harbourStart;
	}

	/**
	 * @return the harbourEnd
	 */
	public String getHarbourEnd() {
		return m_harbourEnd;
	}
	
	
}
