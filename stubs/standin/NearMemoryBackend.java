/*
 * Stand-in for the MongoDB server, which can't be had here: mongo-java-server's memory
 * backend, plus the {$near: [x, y], $maxDistance: d} search on a 2d field that it lacks.
 * The rest of the query goes to the memory backend; of its matches, those whose [x, y]
 * lie within d (flat distance, as a 2d index measures) are kept, nearest first when no
 * sort is given, then skip and limit apply.
 */
package standin;

import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryCollection;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;

public class NearMemoryBackend extends MemoryBackend {

	@Override
	public MemoryDatabase openOrCreateDatabase(String databaseName) {
		return new MemoryDatabase(databaseName, getCursorRegistry()) {
			@Override
			protected MemoryCollection openOrCreateCollection(String collectionName, CollectionOptions options) {
				return new NearCollection(this, collectionName, options, cursorRegistry);
			}
		};
	}

	static class NearCollection extends MemoryCollection {

		NearCollection(MemoryDatabase database, String collectionName, CollectionOptions options, CursorRegistry cursorRegistry) {
			super(database, collectionName, options, cursorRegistry);
		}

		@Override
		protected QueryResult queryDocuments(Document query, Document orderBy, int numberToSkip, int limit, int batchSize, Document fieldSelector) {
			for (String field : query.keySet()) {
				Object condition = query.get(field);
				// No 2d index is needed here, unlike MongoDB, which rejects $near without a
				// geospatial index.
				if (condition instanceof Document && ((Document) condition).containsKey("$near")) {
					Document near = (Document) condition;
					List<?> center = (List<?>) near.get("$near");
					double x = ((Number) center.get(0)).doubleValue();
					double y = ((Number) center.get(1)).doubleValue();
					double maxDistance = near.containsKey("$maxDistance") ? ((Number) near.get("$maxDistance")).doubleValue() : Double.MAX_VALUE;
					ToDoubleFunction<Document> distance = document -> {
						Object point = document.get(field);
						if (!(point instanceof List) || ((List<?>) point).size()<2) {
							return Double.POSITIVE_INFINITY;
						}
						List<?> xy = (List<?>) point;
						return Math.hypot(((Number) xy.get(0)).doubleValue()-x, ((Number) xy.get(1)).doubleValue()-y);
					};

					Document rest = new Document(query);
					rest.remove(field);
					Stream<Document> matches = super.queryDocuments(rest, orderBy, 0, 0, 0, null).collectDocuments().stream()
							.filter(document -> distance.applyAsDouble(document)<=maxDistance);
					if (orderBy==null || orderBy.isEmpty()) {
						matches = matches.sorted(Comparator.comparingDouble(distance));
					}
					return matchDocumentsFromStream(new Document(), matches, numberToSkip, limit, batchSize, null, fieldSelector);
				}
			}
			return super.queryDocuments(query, orderBy, numberToSkip, limit, batchSize, fieldSelector);
		}
	}
}
