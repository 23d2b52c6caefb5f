/*
 * Reads pattern records from a JSON file whose top level holds a "records" array. Each entry
 * becomes a PatternModel through Gson, and the class serves lookups by id, an id-to-name table and
 * a list of CommandHandler objects. The three lookup methods share the parsed array in msg:
 * whichever runs first reads the file, and later calls reuse that array. copyPatternFile reads the
 * file again on its own, wraps every record in Records and writes it out, so the copy has the same
 * {"records": [...]} shape that readJsonFile expects.
 */
package org.openjfx.programmerfx.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonWriter;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.openjfx.devices.LC.CommandHandler.CommandHandler;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.programmerfx.models.PatternModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatternFileUtil {

	private final static Logger log = LoggerFactory.getLogger(PatternFileUtil.class);
	/**
	 * The constructor overwrites this value with its argument.
	 */
	private String jsonFileName = "./config/Pattern.json";
	private JsonParser parser = new JsonParser();
	/**
	 * Cached records array. Once set, later lookups never read the file again, so edits made to
	 * the file afterwards are not seen. It stays null, and is read again on the next lookup, when
	 * the file has no "records" key.
	 */
	private JsonArray msg = null;
	
	/********************************************************************
	 * 
	 * 		Constructor
	 * 
	 * @param filename
	 */

	public PatternFileUtil(String filename){
		jsonFileName = filename;
	}

	/********************************************************************
	 * 
	 * copy json file 
	 * 
	 */
	
	public void copyPatternFile(String copyFileName){
		JsonArray msg = readJsonFile(jsonFileName);
		Iterator<JsonElement> iterator = msg.iterator();
		Gson gson = new Gson();
		iterator = msg.iterator();
    	Records records = new Records();
    	while(iterator.hasNext()){
    		// Each element is rebuilt as a PatternModel, so the copy holds what Gson writes for
    		// that class rather than the raw input text.
    		records.addRecord(gson.fromJson(iterator.next().toString(), PatternModel.class));
    	}
    	if (writeJsonFile(copyFileName, gson, records))
    		log.debug(String.format("Pattern file (%s) has been successfully copied to (%s) ...", jsonFileName, copyFileName));
	}
	  
	/********************************************************************
	 * 
	 * get pattern
	 * 
	 */
	
	public PatternModel getPattern(Integer id){
		if (msg == null)
			msg = readJsonFile(jsonFileName);
		if (msg == null)
			return null;
		Iterator<JsonElement> iterator = msg.iterator();
		PatternModel p = null;
		PatternModel temp;
		Gson gson = new Gson();
		try{
			while(iterator.hasNext()){
				temp = gson.fromJson(iterator.next().toString(), PatternModel.class);
				// Linear scan: the first record with an equal id wins, so a duplicate later in the
				// file is never returned.
				if (temp.getId().equals(id)){
					p = temp;
					break;
				}
			}
			if (p == null)
				log.warn(String.format("Unable to find pattern (%s) in file (%s) ...", Integer.toString(id), jsonFileName));
			else
				log.debug(String.format("Pattern (%s-%s) found in file (%s) ...", Integer.toString(p.getId()), p.getName(),jsonFileName));
			return p;
		}catch(Exception e){
			// A record Gson cannot map ends the search early; the failure is only logged.
			log.error(String.format("Unable to get pattern info. File name is (%s). Error occurred: (%s)", jsonFileName, e.getMessage()));
			return p;
		}
	}
	
	/********************************************************************
	 * 
	 * get handleNames
	 * 
	 */
	
	public String[] getHandleNames(){
		// Indexed directly by pattern id, so ids must lie in 0..255, and slots with no record stay
		// null. For records with ids 3 and 7, only [3] and [7] are set. A repeated id keeps the
		// later name but is counted twice.
		String[] handlerNames = new String[256];
		PatternModel p ;
		int count = 0;
		
		if (msg == null)
			msg = readJsonFile(jsonFileName);
		if (msg == null)
			log.info(String.format("No json file (%s) ...", jsonFileName));
		else{
			Gson gson = new Gson();
			Iterator<JsonElement> iterator = msg.iterator();
			iterator = msg.iterator();
			while(iterator.hasNext()){
				p = gson.fromJson(iterator.next().toString(), PatternModel.class);
				handlerNames[p.getId()] = p.getName();
				count ++;
			}
		}
		log.info(String.format("No of handles (%d) found in file (%s)", count, jsonFileName));
		return handlerNames;
	}
	
	/********************************************************************
	 * 
	 * get commandList
	 * 
	 */
	
	public  ObservableList<CommandHandler> getCommandList(LoDiWS28Interface dev){
		PatternModel p ;
		int count = 0;
		int option = 0;
		ObservableList<CommandHandler> commands = FXCollections.observableArrayList();

		if (msg == null)
			msg = readJsonFile(jsonFileName);
		if (msg == null)
			log.info(String.format("No json file (%s) ...", jsonFileName));
		else{
			Gson gson = new Gson();
			Iterator<JsonElement> iterator = msg.iterator();
			iterator = msg.iterator();
			while(iterator.hasNext()){
				// Each record has its own try, so a bad entry is skipped and the rest still load.
				// count only grows on success, so if the third record fails after two good ones,
				// the log reports 2.
				try{
					p = gson.fromJson(iterator.next().toString(), PatternModel.class);
					// The boolean delay option reaches CommandHandler as 1 for true and 0 for
					// false.
					if (p.getDelayOption())
						option = 1;
					else
						option = 0;
					commands.add(new CommandHandler(dev, p.getId(), p.getAspects(), p.getNumouts(), p.getType(), option));
					count ++;
				}catch(Exception e){
					log.error(String.format("Unable to get pattern info. File name is (%s). Error occurred: (%s) in line (%d) ...", jsonFileName, e.getMessage(), count));
				}
			}
		}
		log.info(String.format("No of commands (%d) found in file (%s)", count, jsonFileName));
		return commands;
	}
	
	/********************************************************************
	 * 
	 * readJsonFile
	 * 
	 */
	
	private JsonArray readJsonFile(String fileName){
		JsonObject jsonObject = null;
		JsonArray msg = null;
		try (FileReader reader = new FileReader(fileName)) {
			Object obj = parser.parse(reader);

			if (obj == null) {
				jsonObject = new JsonObject();
				msg = new JsonArray();
			} else {
				try {
					// A top level that is not an object, or a "records" value that is not an
					// array, gives an empty array. A missing "records" key gives null, which the
					// lookup callers check.
					jsonObject = (JsonObject) obj;
					msg = (JsonArray) jsonObject.get("records");
				}catch(Exception e){
					msg = new JsonArray();
				}
			}
		} catch (Exception e) {
			// Any read or parse failure, including a missing file, yields an empty array, so
			// lookups then find nothing rather than failing.
			e.printStackTrace();
			log.warn(String.format("Unable to read json file (%s), create new file ...", fileName));
			msg = new JsonArray();
		}
		return msg;
	}

	/********************************************************************
	 * 
	 * writing json file. 
	 * 
	 */

	private boolean writeJsonFile(String fileName, Gson gson, Records records){

		try {
			// false truncates an existing file instead of appending to it.
			FileWriter file = new FileWriter(fileName, false);
			// Serialises the wrapper, which gives an object with one "records" array. A plain new
			// Gson() ignores @Expose, so every PatternModel field that Gson handles is written.
			gson.toJson(records, Records.class, new JsonWriter(file));
			file.close();
			return true;
		} catch (Exception  e) {
			log.warn(String.format("Unable to write json file (%s) ...", fileName));
			return false;
		}
	}

	private enum logTypes {
		IMAGE,
		UPDATE_STATUS,
		OFFLINE_MODE;
	}
	
	// inner class
	class Records{
		/**
		 * The name of this single field becomes the top-level key on write, which matches the key
		 * readJsonFile looks up.
		 */
		@Expose
		List<PatternModel> records;
		
		public Records(){
			records = new ArrayList<PatternModel>();
		}
		
		public List<PatternModel> getRecords(){
			return records;
		}
		
		public void addRecord(PatternModel type){
			records.add(type);
		}
	}
}
