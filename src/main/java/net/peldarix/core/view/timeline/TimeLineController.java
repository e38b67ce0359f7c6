/*
 * Links a seek bar to a date label and a TimeLineListener, using bar progress as a fraction from 0
 * to 1. User drags reach the listener as that fraction and hide wind until release. setCurrentTime
 * moves the bar only while no drag is active, then relabels the date.
 */
package net.peldarix.core.view.timeline;

import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.peldarix.core.business.race.SimulationDisplayService;
import net.peldarix.core.business.time.TimeInput;
import net.peldarix.core.utils.CapptainEventSender;

public class TimeLineController implements android.widget.SeekBar.OnSeekBarChangeListener, TimeInput{
	
	private static final String DATE_TIME_SEPARATOR = " ";
	private long                    m_startTime  		= 0;
    private long                    m_endTime 		= 1000;
    private TextView                m_date;
    private SeekBar                 m_timeLine;    
    private String                  m_dateString;
    private TimeLineListener 		m_listener;
    /**
     * Set only during a touch drag, so outside updates then leave the bar where the user holds it.
     */
    private boolean 				m_isChanging  		= false;
    private DateFormat        		m_dateFormatMedium;
	private DateFormat        		m_dateFormatShort;
	private static final int 		SECOND_TO_MILLISECOND = 1000;
    
	public TimeLineController(TextView date, SeekBar timeLine) {
		m_date = date;
		m_timeLine = timeLine;
		
		m_dateString = new String();
		m_dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Both formats use GMT because updateDatePres already adds the local offset to the
		// instant.
		m_dateFormatMedium.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		m_dateFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT);
		m_dateFormatShort.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}
	
	public void setTimeInterval(long startTime, long endTime){
		m_startTime = startTime;
        m_endTime = endTime;
        m_timeLine.setProgress(0);
        // Max becomes the interval length cast to int, so progress counts the same units as the
        // start and end times.
        m_timeLine.setMax((int)(m_endTime - m_startTime));
	}
	
	public void addChangeListener(TimeLineListener listener){
		// The seek bar callbacks call m_listener directly, so this must run before any progress or
		// touch event.
		m_timeLine.setOnSeekBarChangeListener(this);
        m_listener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
		// fromUser is ignored, so programmatic setProgress calls also reach onTimeChange. Progress
		// 250 of max 1000 gives 0.25.
		m_listener.onTimeChange(((float)progressValue)/(seekBar.getMax()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_isChanging = true;
		m_listener.onTimeChanging(true);
		SimulationDisplayService.getInstance().setWindVisibility(false);
        
        CapptainEventSender.send("timelineCursorClick");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		m_isChanging = false;
		m_listener.onTimeChanging(false);
		if(m_listener.isWeatherActive()) SimulationDisplayService.getInstance().setWindVisibility(true);
	}

	public void setCurrentTime(float val, long time) {
		if(!m_isChanging){
			m_timeLine.setProgress((int)(m_timeLine.getMax()*val));
		}
		updateDatePres(time);
	}
	
	private void updateDatePres(long time){
		// Seconds become milliseconds and the default zone offset is added, so the GMT formatters
		// print local wall time. For example, 3600 s in a zone one hour ahead becomes 7,200,000
		// ms, shown as 02:00.
		time = time*SECOND_TO_MILLISECOND;
		int timeZoneOffset = TimeZone.getDefault().getOffset( time );
        time += timeZoneOffset;
        
		Date date = new Date(time);
        m_dateString = m_dateFormatMedium.format(date)+DATE_TIME_SEPARATOR+m_dateFormatShort.format(date);
        m_date.setText(m_dateString);
	}

	@Override
	public float getCurrentTimeInterval() {
		return (float)m_timeLine.getProgress()/m_timeLine.getMax();
	}
	
	@Override
	public void setCurrentTimeInterval(float val) {
		if(!m_isChanging){
			m_timeLine.setProgress((int)(m_timeLine.getMax()*val));
		}
	}	
}
