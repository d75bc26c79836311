/*
 * JAXB-bound Local data source for copy jobs; the constructor sets its role from the direction.
 */
package com.aliyun.openservices.odps.jobs.copy;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Local")
public class LocalDatasource extends Datasource {
	LocalDatasource() {}

	public LocalDatasource(Direction direction, String project,
			String table, String partition) {
		// IMPORT makes this the "Destination"; any other direction makes it the "Source".
		super(direction == Direction.IMPORT ? "Destination" : "Source",
				project, table, partition);
	}
}
