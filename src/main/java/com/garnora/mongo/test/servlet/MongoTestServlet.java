/*
 * Serves a MongoDB "places" collection over HTTP from inside a Domino database context. doGet and
 * doPost read the request's path info and pick a handler. Each route first checks the caller's ACL
 * roles in the context database through isUserAuthenticated. Every handler obtains the shared
 * connection from MongoConnection and resolves the "mongotest" database and its "places"
 * collection through getDbMongoTest and getPlacesCollection, which also ensures the geo index.
 * Handlers answer with JSON through ServletUtils, and any Throwable they raise is turned into a
 * generic 500 by the dispatching method.
 */
package com.garnora.mongo.test.servlet;

import com.ibm.domino.osgi.core.context.ContextInfo;
import com.garnora.mongo.test.utils.mongo.MongoConnection;
import com.garnora.mongo.test.utils.servlet.ServletUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;
import com.mongodb.util.JSON;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet example, serving MongoDB requests using the Mongo java driver
 */
public class MongoTestServlet extends AbstractResourceServlet {

	/**
	 * Selects which ACL role isUserAuthenticated looks for: Read needs [MongoDBRead] and Write
	 * needs [MongoDBWrite].
	 */
	public static enum MongoAccessMode {Read, Write}
	
	/**
	 * Grants access only when the role list returned for the effective user name contains the
	 * exact bracketed role string for the requested mode; a null role list denies access. Read and
	 * Write are checked separately, so a user holding only [MongoDBWrite] is refused a Read
	 * request.
	 */
	private boolean isUserAuthenticated(MongoAccessMode accessMode, Session session, Database ctxDb) throws NotesException {
		// Roles are queried for the effective user name of the current session against the context
		// database.
		Vector roles = ctxDb.queryAccessRoles(session.getEffectiveUserName());
		
		if (accessMode==MongoAccessMode.Read) {
			//read only ACL roles?
			if (roles!=null) {
				for (Object currRole : roles) {
					if ("[MongoDBRead]".equals(currRole)) {
						return true;
					}
				}
			}
			return false;
		}
		else if (accessMode==MongoAccessMode.Write) {
			//write only ACL roles?
			if (roles!=null) {
				for (Object currRole : roles) {
					if ("[MongoDBWrite]".equals(currRole)) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The session and database come from the Domino request context and belong to the caller,
		// so they are not recycled here.
		Session session = ContextInfo.getUserSession();
		Database dbContext = ContextInfo.getUserDatabase();

		// Without a context database there is no ACL to check roles against, so the request is
		// rejected with 403 before any MongoDB access.
		if (dbContext==null) {
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Servlet must be run in the context of a Domino database", null);
			return;
		}
		
		try {
			String pathInfo = req.getPathInfo();
			
			// Only the query route is reachable through GET; the write routes are dispatched from
			// doPost.
			if ("/queryplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Read, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to read data", null);
					return;
				}

				doQueryPlaces(session, dbContext, req, resp);
			}
			else {
				ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unsupported command "+pathInfo, null);
			}

		} catch (Throwable e1) {
			// The stack trace goes to the server console, while the client gets a fixed message
			// that carries no exception details.
			e1.printStackTrace();
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"An error occurred processing the request. The error has been logged. " +
					"Please refer to the server log files/console for details", null);
			return;
		}
	}
	
	public int getStart(HttpServletRequest req) {
		// Number of matching documents to skip before the first returned item; defaults to 0.
		return ServletUtils.getParamInt(req, "start", 0);
	}
	
	public int getCount(HttpServletRequest req) {
		// Integer.MAX_VALUE as the default leaves the result effectively unlimited when no count
		// is sent.
		return ServletUtils.getParamInt(req, "count", Integer.MAX_VALUE);
	}
	
	/**
	 * A leading "-" on the sort parameter means descending. For example, "-name" gives -1 and
	 * "name" gives 1. An absent parameter falls back to "name" and so gives 1.
	 */
	public int getSortOrder(HttpServletRequest req) {
		String sort = ServletUtils.getParamString(req, "sort", "name");
		return sort.startsWith("-") ? -1 : 1;
	}
	
	/**
	 * Upserts each object in the "places" array of the JSON "data" parameter. A missing or
	 * malformed parameter throws here, and doPost turns that into a 500.
	 */
	private void doAddGridData(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String data = req.getParameter("data");
		JSONObject jsonObj = new JSONObject(data);
		JSONArray placesArr = jsonObj.getJSONArray("places");
		
		if (placesArr!=null) {
			Mongo m = MongoConnection.getOrCreateConnection();
			DB db = getDbMongoTest(m);
			
			DBCollection placesColl = getPlacesCollection(db);
			
			for (int i=0; i<placesArr.length(); i++) {
				JSONObject currObj = placesArr.getJSONObject(i);
				
				// Re-parsing through the Mongo JSON parser turns extended JSON such as an {"$oid":
				// ...} value into driver types, so _id values match the stored documents.
				DBObject newObj = (DBObject) JSON.parse(currObj.toString());
				if (newObj.get("_id")!=null) {
					// With upsert true and multi false, this replaces the single document with
					// that _id, or creates it if none exists. WriteConcern.SAFE waits for the
					// server to acknowledge each write.
					placesColl.update(new BasicDBObject("_id", newObj.get("_id")), newObj, true, false, WriteConcern.SAFE);
				}
				else {
					placesColl.insert(newObj, WriteConcern.SAFE);
				}
			}
		}
		
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	private void doDeleteGridData(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Deletion only proceeds when the request explicitly carries delete=true; any other value,
		// or a missing one, yields a 500 and no changes.
		String deleteFlag = req.getParameter("delete");
		if (!"true".equals(deleteFlag)) {
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No delete flag found", null);
			return;
		}
		
		String data = req.getParameter("data");
		JSONObject jsonObj = new JSONObject(data);
		JSONArray ids = jsonObj.getJSONArray("ids");
		
		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		
		DBCollection placesColl = getPlacesCollection(db);
		
		for (int i=0; i<ids.length(); i++) {
			String currIdObj = ids.get(i).toString();

			// Each id element is parsed as Mongo JSON, so an ObjectId sent as {"$oid": ...}
			// becomes a real ObjectId.
			Object idValue = JSON.parse(currIdObj);
			DBObject findObj = null;
			// A parsed value whose keys start with "$" would act as a query operator on _id rather
			// than an exact id, so no lookup is made and the id is reported as not found.
			if (!containsOperator(idValue)) {
				DBObject pattern = new BasicDBObject("_id", idValue);
				findObj = placesColl.findOne(pattern);
			}
			if (findObj!=null) {
				System.out.println("Found obj for id " + currIdObj + ":" + findObj.toString());
				// The document found by exact _id is removed, so each id deletes at most one
				// document.
				placesColl.remove(findObj);
			}
			else {
				System.out.println("No obj found for id " + currIdObj);
			}
		}
		
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	/**
	 * True only for a DBObject with at least one key starting with "$". Strings, numbers and
	 * ObjectIds return false.
	 */
	private static boolean containsOperator(Object value) {
		if (value instanceof DBObject) {
			for (String key : ((DBObject) value).keySet()) {
				if (key!=null && key.startsWith("$")) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void doQueryPlaces(Session session, Database dbContext, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		int start = getStart(req);
		int count = getCount(req);
		
		// Name ordering is the default unless both coordinates are present. In that case no sort
		// is applied, and the $near query keeps its nearest-first order.
		String defaultSorting = "name";
		if (req.getParameter("longitude")!=null && req.getParameter("latitude")!=null) {
			defaultSorting = null; //enables smart sorting for geo searches
		}
		
		String sort = ServletUtils.getParamString(req, "sort", defaultSorting);
		// Strips the descending marker so only the field name is sorted on; the direction comes
		// from getSortOrder.
		sort = sort!=null && sort.startsWith("-") ? sort.substring(1) : sort;
		
		int sortOrder = getSortOrder(req);

		String type = ServletUtils.getParamString(req, "type", null);
		
		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);

		DBCollection placesColl = getPlacesCollection(db);

		DBObject query = new BasicDBObject();
		if (type!=null) {
			query.put("type", type);
		}
		
		// Integer.MIN_VALUE marks an absent "distance" parameter, so only requests that send it
		// get a geo filter.
		int maxDistanceKM = ServletUtils.getParamInt(req, "distance", Integer.MIN_VALUE);
		
		if (maxDistanceKM!=Integer.MIN_VALUE) {
			// Coordinates are in longitude, latitude order, matching how points are stored and the
			// order $near expects.
			double longitude = ServletUtils.getParamDouble(req, "longitude", Integer.MIN_VALUE);
			double latitude = ServletUtils.getParamDouble(req, "latitude", Integer.MIN_VALUE);

			// The kilometre radius is converted to degrees via miles, at about 69 miles per
			// degree. For example, 10 km gives 10 / 1.609344 ≈ 6.2137 miles, then 6.2137 / 69 ≈
			// 0.0901 degrees for $maxDistance.
			double maxDistanceMiles = maxDistanceKM / 1.609344;
			double maxDistanceDegree = maxDistanceMiles / 69;

			DBObject pointQuery = (DBObject) JSON.parse(
					"{$near:["+longitude+","+latitude+"],$maxDistance:"+maxDistanceDegree+"}");
		
			query.put("point", pointQuery);
		}
			
		DBCursor cursor = placesColl.find(query);

		if (sort!=null) {
			// A single-field sort document, for example {name: -1} for sort=-name.
			cursor = cursor.sort(BasicDBObjectBuilder.start().add(sort, sortOrder).get());
		}
		cursor = cursor.skip(start);
		cursor = cursor.limit(count);
		
		// DBCursor.count() ignores skip and limit, so numRows is the total number of matches,
		// which a paging client needs. The items array holds only the current page.
		int allEntryCount = cursor.count();
		
		JSONObject retJsonObj = new JSONObject();
		retJsonObj.put("numRows", allEntryCount);
		// label and id tell the client which fields name and identify each item.
		retJsonObj.put("label", "name");
		retJsonObj.put("id", "_id");
	
		JSONArray itemsArr = new JSONArray();
		retJsonObj.put("items", itemsArr);
		
		while (cursor.hasNext()) {
			DBObject currObj = cursor.next();
			String currObjJson = currObj.toString();
			// Each document is serialized by the driver and re-parsed into org.json so it can be
			// nested in the response object.
			itemsArr.put(new JSONObject(currObjJson));
		}
		
		ServletUtils.writeJson(resp, retJsonObj.toString());
	}

	private DB getDbMongoTest(Mongo m) {
		return m.getDB("mongotest");
	}

	private DBCollection getPlacesCollection(DB db) {
		// getCollection returns a handle even if the collection does not exist yet; it is created
		// on first insert.
		DBCollection placesColl = db.getCollection("places");
		// $near queries need a 2d index on point. The index is ensured on every call, so it is
		// recreated after a drop as soon as the collection is fetched again.
		placesColl.ensureIndex(BasicDBObjectBuilder.start().add("point", "2d").add("type", 1).get());
		return placesColl;
	}
	
	/**
	 * Initializes the "mongotest" database with some dummy data used in the demo Grid
	 * 
	 * @param session session object
	 * @param dbContext database context object
	 * @param req request
	 * @param resp response
	 * @throws Exception in case of errors
	 */
	private void doInitDbWithValues(Session session, Database dbContext,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {

		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		
		DBCollection placesColl = getPlacesCollection(db);
		// Dropping removes all documents and indexes, which is why the collection is fetched again
		// before inserting.
		placesColl.drop();
		
		placesColl = getPlacesCollection(db);
		// Inserts a fixed set of sample places of types Shop, Restaurant and Gas station, each
		// with point stored as [longitude, latitude] for the 2d index.
		placesColl.insert(new DBObject[] {
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.4033833, 49.0058560],address:'Ettlinger Tor, Ettlinger-Tor-Platz 1, 76133 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.3923696, 49.0099353],address:'Kaiserstrasse 227, 76133 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.3866574, 49.0091852],address:'Hans-Sachs-Strasse, 76133 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.4234644, 49.0095018],address:'Georg-Friedrich-Strasse, 76131 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.4370900, 49.0096000],address:'Theodor-Rehbock-Strasse, 76131 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.4588129, 48.9972962],address:'Raiherwiesenstrasse 38, 76227 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.3367900, 48.9937700],address:'Am Anger 27A, 76189 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Rewe',type:'Shop',point:[8.3929423, 49.0544605],address:'Hermann-Hoepker-Aschoff-Strasse, 76149 Karlsruhe, Deutschland'}"),
				
				(DBObject) JSON.parse("{name:'Lidl',type:'Shop',point:[8.4376264, 49.0090643],address:'Theodor-Rehbock-Strasse 4, 76131 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Lidl',type:'Shop',point:[8.4092648, 48.9961455],address:'Rueppurrer Strasse 104, 76137 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Lidl',type:'Shop',point:[8.3800054, 49.0057896],address:'Kriegsstrasse 236, 76135 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Lidl',type:'Shop',point:[8.3947600, 49.0097100],address:'Kaiserstrasse 217, 76133 Karlsruhe, Deutschland'}"),
				
				(DBObject) JSON.parse("{name:'Sokrates',type:'Restaurant',point:[8.3915387, 48.9962221],address:'Welfenstrasse 18, 76137 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Athen Palast',type:'Restaurant',point:[8.3851200, 49.0044893],address:'Gartenstrasse 68, 76135 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Poseidon',type:'Restaurant',point:[8.3831470, 49.0056178],address:'Kriegsstrasse 218, 76135 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Pubjab',type:'Restaurant',point:[8.3898757, 49.0096735],address:'Amalienstrasse 46, 76133 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Vapiano',type:'Restaurant',point:[8.3952140, 49.0111479],address:'Karlstrasse 11, 76133 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Trompeter von Saeckigen',type:'Restaurant',point:[8.3853963, 49.0102126],address:'Kaiserallee 9, 76133 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Kap',type:'Restaurant',point:[8.4123200, 49.0068600],address:'Kapellenstrasse 68, 76131 Karlsruhe, Deutschland'}"),
				
				(DBObject) JSON.parse("{name:'JET',type:'Gas station',point:[8.4288800, 49.0131800],address:'Haid-und-Neu-Strasse 30, 76131 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Aral',type:'Gas station',point:[8.4357441, 49.0153258],address:'Haid-und-Neu-Strasse 60, 76131 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'Aral',type:'Gas station',point:[8.4226200, 49.0075600],address:'Durlacher Allee 46, 76131 Karlsruhe, Deutschland'}"),
				(DBObject) JSON.parse("{name:'ESSO',type:'Gas station',point:[8.4390600, 49.0045500],address:'Durlacher Allee 102, 76137 Karlsruhe, Deutschland'}")
		});
		
		// The reply is the same {"success": true} object the other write handlers return.
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	/**
	 * Drops the collection "places" in the "mongotest" database
	 * 
	 * @param session session object
	 * @param dbContext database context
	 * @param req request
	 * @param resp response
	 * @throws Exception in case of errors
	 */
	private void doClearDb(Session session, Database dbContext,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {

		Mongo m = MongoConnection.getOrCreateConnection();
		DB db = getDbMongoTest(m);
		
		DBCollection placesColl = getPlacesCollection(db);
		// Removes the collection together with its index. The next call to getPlacesCollection
		// ensures the index again.
		placesColl.drop();
		
		JSONObject retValObj = new JSONObject();
		retValObj.put("success", true);
		ServletUtils.writeJson(resp, retValObj.toString());
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Session session = ContextInfo.getUserSession();
		Database dbContext = ContextInfo.getUserDatabase();
		
		// Same context-database requirement as doGet, checked before any route is matched.
		if (dbContext==null) {
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Servlet must be run in the context of a Domino database", null);
			return;
		}
		
		try {
			String pathInfo = req.getPathInfo();
			
			// Delete, add, init and clear all require the Write role, while the query route
			// requires Read, like in doGet.
			if ("/deleteplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null);
					return;
				}

				doDeleteGridData(session, dbContext, req, resp);
			}
			else if ("/addplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null);
					return;
				}

				doAddGridData(session, dbContext, req, resp);
			}
			else if ("/queryplaces".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Read, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to read data", null);
					return;
				}

				doQueryPlaces(session, dbContext, req, resp);
			}
			else if ("/initdb".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null);
					return;
				}

				doInitDbWithValues(session, dbContext, req, resp);
			}
			else if ("/cleardb".equals(pathInfo)) {
				if (!isUserAuthenticated(MongoAccessMode.Write, session, dbContext)) {
					ServletUtils.sendHttpError(resp, HttpServletResponse.SC_FORBIDDEN, "Current user is not allowed to write data", null);
					return;
				}

				doClearDb(session, dbContext, req, resp);
			}
			else {
				// Unknown paths, including a null path info, are answered with 500 rather than
				// 404.
				ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unsupported command "+pathInfo, null);
			}

		} catch (Throwable e1) {
			// Catching Throwable here also covers JSON parse failures and MongoDB errors thrown by
			// the handlers.
			e1.printStackTrace();
			ServletUtils.sendHttpError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"An error occurred processing the request. The error has been logged. " +
					"Please refer to the server log files/console for details", null);
			return;
		}
	}
}
