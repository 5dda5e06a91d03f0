/*
 * Converts an org.json object into an instance of a given class by reserializing it to text and
 * mapping that text with Jackson, returning null instead of throwing on any failure.
 */
package net.sylavel.klpga.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONObject;

public class JSONUtil 
{
	public static <T> T jsonParse(final JSONObject object, Class<T> clazz)
	{
		JsonFactory jsonFactory = new JsonFactory();
	
		JsonParser jsonParser = null;
		try {
			 jsonParser = jsonFactory.createParser(object.toString());
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ObjectMapper mapper = new ObjectMapper();
        // Fields in the JSON with no matching property on the target class are skipped rather than
        // failing the whole mapping.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if(jsonParser == null) 
        {
        	return null;
        }

        try 
        {
        	return mapper.readValue(jsonParser, clazz);
        } catch (Exception e) 
        {
        	e.printStackTrace();
        }
        return null;
        
	}
	
	

}
