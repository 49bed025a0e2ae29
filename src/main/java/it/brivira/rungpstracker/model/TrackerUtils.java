package it.brivira.rungpstracker.model;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

/**
 * Stateless static helpers for formatting, unit conversion, calorie and altitude math, and small
 * file reads and writes.
 */
public final class TrackerUtils
{
	private static final String tag="it.brivira.rungpstracker.b.d";
	
	private static final String RHYTHM_FORMAT="%02dm %02ds";
	private static final String RHYTHM_LONG_FORMAT="%dh %02dm %02ds";
			
	private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm",Locale.getDefault());

	/*
	 * formatta un decimale con al massimo 2 cifre decimali;
	 * se il risultato e' "1" e richiesto, lo formatta con un decimale
	 */
	public static synchronized String formatDecimal(double number, boolean oneDecimalIfOne)
	{
		// Synchronized because the shared static DecimalFormat is not thread-safe. "#.##" keeps at
		// most two decimals and drops trailing zeros, so 1.0 and 1.004 both give "1". The branch
		// below then turns either into "1.0".
		String v=twoDecimalFormat.format(number);
				
		if(v.equals("1") && oneDecimalIfOne==true)
		{
			v=new DecimalFormat("#.0").format(number);
		}
		
		return v;
	}
	
	//formatta un'ora, usa Locale di default
	public static String formatTime(Context ctx, long millis)
	{
		String s="";
		
		try
		{
			// DateUtils follows the device 12/24-hour setting taken from ctx. If it throws, a
			// short time in the default locale is used instead.
			s=DateUtils.formatDateTime(ctx, millis, DateUtils.FORMAT_SHOW_TIME);
		}
		catch(Exception e)
		{
			DateFormat df=DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
			    
			s=df.format(new Date(millis));
		}
		
		return s;
	}
	
	//ritorna orario come HH:mm:ss
	public static String formatClockTime(Context ctx, long millis)
	{
		String s="";
		
		//ritorna come HH:mm:ss presumendo sia valido a prescindere dalla locale
		try
		{
			// HH is a 24-hour clock whatever the device setting, e.g. 14:05:09. If formatting
			// throws, this falls back to the device-style time.
			s=timeFormat.format(new Date(millis));
		}
		catch(Exception e)
		{
			s=TrackerUtils.formatTime(ctx, millis);
		}
		
		return s;
	}
	
	//formatta una data completa
	public static String formatDateLong(Context ctx, long millis)
	{
		String s="";
		
		try
		{
			s=DateUtils.formatDateTime(ctx, millis,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR);
		}
		catch(Exception e)
		{
			DateFormat df=DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
			s=df.format(new Date(millis));
		}
		
		return s;
	}
	
	//formatta data breve
	public static String formatDateShort(Context ctx, long millis)
	{
		String s="";
		
		try
		{
			s=DateUtils.formatDateTime(ctx, millis,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_NUMERIC_DATE);
		}
		catch(Exception e)
		{
			DateFormat df=DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
			s=df.format(new Date(millis));
		}
		
		return s;
	}
	
	//formatta data ora estesa
	public static String formatDateTimeLong(Context ctx, long millis)
	{
		String s="";

		try
		{
			s=DateUtils.formatDateTime(ctx, millis,DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR);
		}
		catch(Exception e)
		{
			Log.w(tag, "eccezione formattazione data/ora: "+e.getMessage());
			s=dateTimeFormat.format(new Date(millis));	
		}
		
		return s;
	}
	
	//ritorna il passo in secondi per km a partire dalla velocita' in m/s
	public static float paceSecPerKm(float metersPerSecond)
	{
		float speed=metersPerSecondToKmh(metersPerSecond);
		
		if(speed==0)
		{
			return 0;
		}
		
		// 3600 s divided by km/h gives seconds per km. For example, 2.5 m/s is 9 km/h, which gives
		// 400 s/km (6:40). A speed of zero returns 0 instead of dividing by zero.
		float res=3600f/speed;
		
		return res;
	}
	
	public static float paceSecPerMile(float metersPerSecond)
	{
		float speed=metersPerSecondToMph(metersPerSecond);
		
		if(speed==0)
		{
			return 0;
		}
		
		// Same as the km case, per mile: 4 m/s is about 8.948 mph, which gives about 402 s/mile.
		float res=3600f/speed;
		
		return res;
	}
	
	//converte stringa in intero o zero se fallisce
	public static int parseIntOrZero(String intStr)
    {
    	return parseIntOrDefault(intStr, 0);
    }
	
	//converte stringa in intero, e in caso fallisce usa un valore di default
	public static int parseIntOrDefault(String intStr, int def)
	{	
		int res=def;

		// intStr must not be null, because trim() runs before the emptiness check. A blank string
		// returns def without logging; non-numeric text is logged and also returns def.
		if(TextUtils.isEmpty(intStr.trim())==false)
		{
			try
			{
				res=Integer.parseInt(intStr.trim());
			}
			catch(Exception e)
			{
				Log.w(tag,"eccezione conversione stringa ad intero: "+intStr+" "+e.getMessage());
			}
		}
		
		return res;
	}
	
	//formatta in ore minuti e secondi una durata in millisecondi
	public static String formatDuration(long durationMillis)
	{
		// Rounds to the nearest whole second, so 1500 ms becomes 2 s. Hours show only when there
		// is at least one hour or day. For example, 3 725 000 ms gives "1:02:05", and 90 061 000
		// ms gives "1d 1:01:01".
		long elapsedSeconds=Math.round(durationMillis/1000d);
		
		long days=elapsedSeconds/86400;
		long hours=(elapsedSeconds%86400)/3600;
		long minutes=(elapsedSeconds%3600)/60;
		long seconds=(elapsedSeconds%60);

		String elapsedTime=null;
		
		if(hours>0||days>0)
		{
			elapsedTime=String.format("%d:%02d:%02d",hours,minutes,seconds);
		}
		else
		{
			elapsedTime=String.format("%02d:%02d",minutes,seconds);
		}

		if(days>0)
		{
			elapsedTime=days+"d "+elapsedTime;
		}
		
		return elapsedTime;
	}
	
	//formatta in ore minuti e secondi una durata in millisecondi
	public static String formatElapsed(long elapsedMillis, boolean includeFraction)
	{
		long s=0;
		
		// With a fraction, whole seconds are truncated and the remainder becomes hundredths.
		// Without one, seconds are rounded.
		if(includeFraction)
		{
			s=elapsedMillis/1000;
		}
		else
		{
			s=Math.round(elapsedMillis/1000d);
		}	
		
		long d=s/86400;
		long h=(s%86400)/3600;
		long m=(s%3600)/60;
		long sec=(s%60);
		long f=0;
		
		if(includeFraction)
		{
			// A remainder of 995–999 ms rounds to 100 hundredths and carries upward through
			// seconds, minutes, hours and days. For example, 59 995 ms gives "01m 00.00s".
			f=Math.round((elapsedMillis%1000)/10d);
			
			//arrotonda se supera i 100
			if(f==100)
			{
				sec++; 
				f=0;
			}
			
			//arrotonda se supera i 60 secondi
			if(sec==60)
			{
				m++;
				sec=0;
			}
			
			//arrotonda se supera i 60 minuti
			if(m==60)
			{
				h++;
				m=0;
			}
			
			//arrotonda se supera le 24 ore
			if(h==24)
			{
				d++; 
				h=0;
			}
		}

		// Only without a fraction: any input under 500 ms then returns "00m 00s".
		if(s==0 && includeFraction==false)
		{
			return String.format(RHYTHM_FORMAT,0,0);
		}

		String elapsedTime=null;
		
		if(h>0||d>0)
		{
			elapsedTime=String.format(RHYTHM_LONG_FORMAT,h,m,sec);
		}
		else
		{
			elapsedTime=String.format(RHYTHM_FORMAT,m,sec);
		}

		if(d>0)
		{
			elapsedTime=d+"d "+elapsedTime;
		}
		
		if(includeFraction)
		{
			//rimuove ultima s e concatena f
			elapsedTime=elapsedTime.substring(0,elapsedTime.length()-1)+String.format(".%02ds",f);
		}
		
		return elapsedTime;
	}
	
	//conversioni miglia metri e viceversa
	public static float metersToMiles(float distanceMeters)
	{
		float mi=0;
		
		// 1609.344 m is exactly one international mile.
		mi=distanceMeters/1609.344f;
		
		return mi;
	}
	
	//converte miglia in metri
	public static float milesToMeters(float distanceMiles)
	{
		return distanceMiles*1609.344f;
	}
	
	public static double metersToFeet(double meters)
	{
		return meters*3.2808399d;
	}
	
	public static float poundsToKg(float pounds)
	{
		return pounds*0.45359236f;
	}
	
	public static float metersPerSecondToKmh(float metersPerSecond)
	{
		return metersPerSecond*3.6f;
	}
	
	public static float metersPerSecondToMph(float metersPerSecond)
	{
		return metersPerSecond*2.23693f;
	}
	
	//calcola il numero di intervalli al minuto
	public static float ratePerMinute(int intervals, long intervalTime)
	{
		float rate=0;
		
		if(intervals>0&&intervalTime>0)
		{
			// Intervals per minute are count × 60 000 ms ÷ elapsed ms; for example, 12 intervals
			// in 240 000 ms gives 3.0. A count or time of zero or less gives 0.
			rate=(((float)intervals*60*1000)/(float)intervalTime);
		}
		
		return rate;
	}
	
	//ritorna la stringa del rate di intervalli al minuto
	public static String formatRatePerMinute(int intervals, long intervalTime)
	{
		// "---" is shown whenever the rate is not positive.
		String rateStr="---";
		
		float v=ratePerMinute(intervals, intervalTime);
		
		if(v > 0)
		{
            rateStr = formatDecimal(v, false);
        }
		
		return rateStr;
	}
	
	//ritorna l'intervallo in millisecondi di ritmo
	public static long rhythmIntervalMillis(int intervalRhythm)
	{
		long intervalTime=0;
		
		// Setting index to duration: 1–5 give that many minutes. 6–10 step by 5 min, so 6 gives 10
		// min and 10 gives 30 min. 11 and up step by 10 min, so 11 gives 40 min and 12 gives 50
		// min. 0 gives 0.
		if(intervalRhythm<=5)
		{//ogni minuto
			intervalTime=intervalRhythm*60L*1000L;
		}
		else if(intervalRhythm<=10)
		{//ogni 5 minuti
			intervalTime=(intervalRhythm-4)*5L*60L*1000L;
		}
		else
		{//ogni 10 minuti
			intervalTime=(intervalRhythm-7)*10L*60L*1000L;
		}
		
		return intervalTime;
	}
	
	//vero se sono trascorsi piu' di 5 secondi o la velocita' supera 30
	public static boolean exceedsSampleThreshold(long deltaMillis, float speed)
	{
		return deltaMillis>5000L||speed>30f;
	}
	
	public static void scanMediaFile(Context ctx, String filePath)
	{
		// Asks the system media scanner to index the file at filePath.
		Intent scanIntent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri=Uri.fromFile(new File(filePath));
		scanIntent.setData(contentUri);
		ctx.sendBroadcast(scanIntent);
	}
	
	/*
	 * scrive una stringa in un file in modelita testo
	 */
	public static boolean writeStringToFile(String data, String fileName)
	{
		boolean saved=false;
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try
		{
			// FileWriter replaces any existing file and writes in the platform default charset.
			fw=new FileWriter(fileName);
			bw=new BufferedWriter(fw);
			bw.write(data);

			saved=true;
		}
		catch(Exception e)
		{
			Log.w(tag,"Eccezione scrittura: "+data+" nel file: "+fileName+" eccezione: "+e.getMessage());
		}
		finally
		{
			try
			{
				if(bw!=null)
				{
					// Closing the BufferedWriter flushes it and also closes fw. fw is closed on
					// its own only when the wrapper was never built.
					bw.close();
				}
				else if(fw!=null)
				{
					fw.close();
				}
			}
			catch(Exception e)
			{
				Log.w(tag,"eccezione chiusura file: "+e.getMessage());
			}
		}
		
		return saved;
	}
	
	public static float intervalLengthMeters(int checkFrequency, int measureUnit, float customLengthValue)
	{
		float intervalLengthMeters=0;
		
		// Codes: 0 means no interval. 1 means half a unit, 12 a quarter unit and 13 the custom
		// length. Any other n means n-1 whole units. measureUnit 0 means kilometres; anything else
		// means miles. For example, code 3 gives 2000 m, or about 3218.7 m in miles.
		if(checkFrequency==0)
        { //free
            intervalLengthMeters=0;
        }
        else if(checkFrequency==1)
        { //500mt
            if(measureUnit==0)
            {
            	intervalLengthMeters=500;
            }
            else
            {
            	intervalLengthMeters=milesToMeters(0.5f);
            }
        }
		else if(checkFrequency==12)
		{
			if(measureUnit==0)
            {
            	intervalLengthMeters=250;
            }
            else
            {
            	intervalLengthMeters=milesToMeters(0.25f);
            }
		}
		else if(checkFrequency==13)
		{
			//lunghezza custom
			if(measureUnit==0)
			{
				// The custom value is in km here, so 2.5 gives 2500 m.
				intervalLengthMeters=customLengthValue*1000;
			}
			else
			{
				intervalLengthMeters=milesToMeters(customLengthValue);
			}
		}
        else
        {
            if(measureUnit==0)
            {
            	intervalLengthMeters=(checkFrequency-1)*1000f;
            }
            else
            {
            	intervalLengthMeters=milesToMeters((checkFrequency-1));
            }
        }
		
		return intervalLengthMeters;
	}
	
	/*
	 * ritorna la posizione dell'activity option nell'array delle attivita'
	 */
	public static int indexOfActivityOption(String[] activityOptions, String option)
	{
		int index=-1;
		
		try
		{
			// Exact, case-sensitive match; the first match wins. A null array or option is caught
			// and logged, and -1 means not found.
			for(int i=0;i<activityOptions.length;i++)
			{
				if(option.equals(activityOptions[i]))
				{
					index=i;
					
					break;
				}
			}
		}
		catch(Exception e)
		{
			Log.w(tag,"eccezione get activity option from value: "+option+" "+e.getMessage());	
		}	
		
		if(index==-1)
		{
			Log.w(tag,"impossibile trovare activity option index from value: "+option);	
		}
		
		return index;
	}
	
	/*
	 * ritorna il valore come int dell'activity option nella posizione passata
	 */
	public static int activityOptionValue(String[] activityOptions, int index)
	{
		int value=-1;
	
		// -1 means the index is past the end or the entry is not an integer. An entry that is
		// literally "-1" gets the same result and log.
		if(activityOptions.length>index)
		{
			value=TrackerUtils.parseIntOrDefault(activityOptions[index], -1);
		}	
		
		if(value==-1)
		{
			Log.w(tag,"impossibile trovare activity option value from index: "+index);	
		}
		
		return value;
	}
	
	/*
	 * ritorna la posizione della distanza nella lista delle distanze
	 */
	public static int indexOfDistanceOption(String[] distanceOptions, String option)
	{
		int index=-1;
		
		try
		{
			for(int i=0;i<distanceOptions.length;i++)
			{
				if(option.equals(distanceOptions[i]))
				{
					index=i;
					break;
				}
			}
		}
		catch(Exception e)
		{
			Log.w(tag,"eccezione get each distance option from value: "+option+" "+e.getMessage());	
		}
		
		if(index==-1)
		{
			Log.w(tag,"impossibile trovare notify each option index from value: "+option);	
		}
		
		return index;
	}
	
	public static String readFileToString(String filePath)
	{
		InputStream is=null;
	    String fileContent=null;
	    
	    BufferedReader br=null;
	    
	    try
	    {
	    	is=new FileInputStream(filePath);
		    
		    br=new BufferedReader(new InputStreamReader(is));
		    
		    StringBuilder fileData=new StringBuilder();
			String line=null;
			boolean eof=false;
			
			// readLine strips line terminators, so lines are joined without separators: "a\nb"
			// gives "ab". An empty file gives "", and any read error gives null.
			while(eof==false)
			{
				line = br.readLine();
				if(line==null)
				{
					eof=true;
				}
				
				if(line!=null)
				{
					fileData.append(line);
				}
			}
			
			fileContent=fileData.toString();
	    }
		catch(Exception e)
		{
			Log.w(tag,"impossibile ottenere contenuto file: "+filePath+" errore: "+e.getMessage());
			fileContent=null;
		}
		finally
		{
			if(br!=null)
			{
				try
				{
					br.close();
				}
				catch(Exception ex)
			    {
			    	Log.w(tag,"eccezione chiusura file reader: "+ex.getMessage());
			    }
			}
			
			// Closing br already closes is. This close covers the case where the reader was never
			// created.
			if(is!=null)
			{
			    try
			    {
			    	is.close();
			    }
			    catch(Exception ex)
			    {
			    	Log.w(tag,"eccezione chiusura input stream: "+ex.getMessage());
			    }
			}
		}
		
		return fileContent;
	}
	
	/*
	 * crea una directory a partire dal suo path ed eventalemnte crea un file nomedia
	 */
	public static void createDirectory(String dirPath, boolean escludeMedia)
	{
	    File folder=new File(dirPath);
	    boolean result=false;
	    
	    if(folder.exists()==false)
	    {
	    	// mkdirs also creates missing parents. The outcome is only logged; the caller gets no
	    	// result.
	    	result=folder.mkdirs();
	    	
	    	Log.d(tag, "creazione directory: "+dirPath+" esito: "+result);
	    }
	    
	    if(escludeMedia)
	    {
	    	// An empty ".nomedia" file makes the media scanner skip this folder.
	    	File f=new File(dirPath, ".nomedia");

	    	if(f.exists()==false)
	    	{
	    		try
				{
					result=f.createNewFile();
					
					Log.d(tag,"Creazione directory: "+f.toString()+" esito: "+result);
				}
				catch (IOException e)
				{
					Log.w(tag, "Errore creazione file "+f.toString()+" "+e.getMessage());
				}
	    	}
	    }
	    
	    
	}
	
	/*
	 * calcola il dispendio calorico a partire da battito medio, peso, eta' e durata
	 * age: in anni
	 * weight: in kg
	 * durationMillis: durata in millisecondi
	 * avgHeartRate: battito medio
	 */
	public static double calculateCalories(double durationMillis, int sex, float weight, float age, int avgHeartRate, float correctionFactorPercent)
	{
		double caloriesBurned=0;
		// Milliseconds to minutes: 1 800 000 gives 30.
		double durationMin=(durationMillis/(60*1000D));
		
		/*
		 * eq. donne: kcal = ((-55.0969 + (0.6309 x HR) + (0.1988 x W) + (0.2017 x A)) / 4.184) x T
		 * eq. uomini: kcal = ((-20.4022 + (0.4472 x HR) + (0.1263 x W) + (0.074 x A)) / 4.184) x T
		 */
		if(avgHeartRate<=30||age==0)
		{
			// A heart rate of 30 or less, or an age of 0, returns 0 whatever the duration.
			Log.d(tag,"battito o eta' non validi, torno zero calorie: "+caloriesBurned+" battito: "+avgHeartRate+" age: "+age);
			return 0;
		}
		
		if(sex==0)
		{
			// sex 0 uses the first equation above; any other value uses the second. For example,
			// with the second equation, HR 150, 70 kg, 30 years and 30 min give (57.7388 / 4.184)
			// × 30 ≈ 414 kcal.
			caloriesBurned=((-55.0969d+(0.6309d*avgHeartRate)+(0.1988d*weight)+(0.2017d*age))/4.184d)*durationMin;
		}
		else
		{
			caloriesBurned=(((-20.4022d+(0.4472d*avgHeartRate)+(0.1263d*weight)+(0.074d*age))/4.184d)*durationMin);
		}
		
		// The factor multiplies the result directly, so 1.0 leaves it unchanged.
		caloriesBurned=caloriesBurned*correctionFactorPercent;
		
		return caloriesBurned;
	}
	
	/*
	 * calcola il dispendio calorico per tipo di attivita'
	 */
	public static double calculateCaloriesByActivity(int activityType, float distanceMeters, float avgSpeedMs, float weightKg, float correctionFactorPercent)
	{
		double caloriesBurned=0;
		
		// Result is band factor × kg × km. Types 0 and 1 share one table, type 2 has its own, and
		// all others use a flat 0.5. Band upper bounds are inclusive. For example, type 0 at 3.0
		// m/s with 70 kg over 10 000 m gives 0.95 × 70 × 10 = 665 kcal.
		if(activityType<=1)
		{
			if(avgSpeedMs<=1.5f)
			{
				caloriesBurned=(0.65d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=2.5f)
			{
				caloriesBurned=(0.85d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=3.4f)
			{
				caloriesBurned=(0.95d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=4)
			{
				caloriesBurned=(1.1d*weightKg*distanceMeters)/1000;
			}
			else
			{
				caloriesBurned=(1.2d*weightKg*distanceMeters)/1000;
			}
		}
		else if(activityType==2)
		{
			if(avgSpeedMs<=3.5f)
			{
				caloriesBurned=(0.4d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=6f)
			{
				caloriesBurned=(0.45d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=7.2f)
			{
				caloriesBurned=(0.5d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=8f)
			{
				caloriesBurned=(0.55d*weightKg*distanceMeters)/1000;
			}
			else if(avgSpeedMs<=9f)
			{
				caloriesBurned=(0.6d*weightKg*distanceMeters)/1000;
			}
			else
			{
				caloriesBurned=(0.7d*weightKg*distanceMeters)/1000;
			}
		}
		else
		{
			caloriesBurned=(0.5d*weightKg*distanceMeters)/1000;
		}
		
		//moltiplica per il fattore di correzione
		caloriesBurned=caloriesBurned*correctionFactorPercent;
		
		return caloriesBurned;
	}
	
	/*
	 * calcola l'altitudine media a partire da un array di altitudini
	 */
	public static double averageAltitude(ArrayList<Double> altitudes, boolean skipCorrection)
	{
		double average=0;
		double sum=0;
		double max=0, min=0;
		
		
		// An empty list gives 0, and a single value is returned unchanged.
		if(altitudes.size()==0)
		{
			return 0;
		}
		
		if(altitudes.size()==1)
		{
			return altitudes.get(0);
		}
		else
		{
			// min and max start from the first element, not 0, so all-positive or all-negative
			// lists get correct extremes.
			min=altitudes.get(0);
			max=altitudes.get(0);
		}
				
		//somma le altitudini e calcola i valori di max e min
		for(int i=0;i<altitudes.size();i++)
		{
			double h=altitudes.get(i);
			sum+=h;
			min=Math.min(min, h);
			max=Math.max(max, h);
			
		}
		
		// Only with 3 or more values and correction on. If max and min sit more than 8 apart in
		// distance from the mean, one occurrence of the farther one is dropped. For example, 100,
		// 101, 102, 130 have mean 108.25, so diffMax is 21.75 and diffMin 8.25. 130 is dropped,
		// giving 101.
		if(altitudes.size()>2 && skipCorrection==false)
		{//controlla correttezza dei valori, se c'è un max che si discosta di tanto allora non lo uso
			double pre_avg=sum/(double)altitudes.size();
			double diffMax=max-pre_avg;
			double diffMin=pre_avg-min;
			
			
			if(Math.abs(diffMax-diffMin)>8)
			{//scarto un'altitudine
				Log.d(tag,"scarto alcune altitudini, min: "+min+" max: "+max+" average: "+pre_avg+" maxDiff: "+diffMax+" minDiff: "+diffMin);
				
				if(diffMax>diffMin)
				{//scarto max
					average=(sum-max)/(double)(altitudes.size()-1);
					Log.d(tag,"scarto altitudine massima, nuova media: "+average);
				}
				else
				{//scarto min
					average=(sum-min)/(double)(altitudes.size()-1);
					Log.d(tag,"scarto altitudine minima, nuova media: "+average);					
				}
			}
			else
			{//valori buoni, non devo scartrae nulla
				average=sum/(double)altitudes.size();
			}
		}
		else
		{//valori buoni, non devo scartrae nulla
			average=sum/(double)altitudes.size();
		}
		
		return average;
	}
	
	public static long parseIdFromUri(Uri uri)
	{
		long id=-1;
		
		// A null uri gives -1; otherwise the last path segment is parsed as the id.
		if(uri!=null)
		{
			id=ContentUris.parseId(uri);
		}
		
		return id;
	}
	
	public static String currentTimeString(Context context)
	{
		Calendar calendar=Calendar.getInstance();
		// Calendar.HOUR is 0–11, so 0 is shown as 12. Zero minutes use the o_clock string
		// resource; other minutes are padded to two digits. For example, 14:05 gives "2 05".
		int hour=calendar.get(Calendar.HOUR);
		if(hour==0)
		{
			hour=12;
		}
		
		String min="";
		int minuti=calendar.get(Calendar.MINUTE);
		
		if(minuti==0)
		{
			min=context.getString(AppResources.StringResources.o_clock);
		}
		else
		{
			min=String.valueOf(minuti);
			
			if(min.length()==1)
			{
				min="0"+min;
			}
		}
		
		String time=String.valueOf(hour)+" "+min;
		
		return time;
	}
	
	/*
	 * decomprime uno stream compresso con deflate in una stringa UTF-8
	 */
	public static String inflateToString(InputStream inputStream)
	{
	    // InflaterInputStream expects zlib-wrapped deflate data. Closing it also closes the
	    // caller's inputStream. Corrupt data or any read error returns null.
	    InflaterInputStream iis=new InflaterInputStream(inputStream);
	    
	    ByteArrayOutputStream baos=new ByteArrayOutputStream();
	    
	    String result=null;
	    
	    try
	    {
	        byte[] buffer=new byte[8192];
	        
	        int len;
	        
	        while((len=iis.read(buffer)) > 0)
	        {
	            baos.write(buffer, 0, len);
	        }
	        
	        byte[] data=baos.toByteArray();
	        
	        result=new String(data, "UTF-8");
	        
	        iis.close();
	    }
	    catch(Exception e)
	    {
	        Log.w(tag,"eccezione decompressione stringa: "+e.getMessage());
	        result=null;
	    }
	    finally
	    {
			if(iis!=null)
			{
				try
				{
					iis.close();
				}
				catch(Exception ex)
				{
			    	Log.w(tag,"eccezione chiusura inflater input stream: "+ex.getMessage());

				}
			}
	    }
	    
	    return result;
	}
}
