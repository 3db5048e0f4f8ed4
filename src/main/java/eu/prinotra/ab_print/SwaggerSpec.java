/*
 * Serves the swagger.yaml resource, packaged under static/ beside Main, as plain text on GET
 * /swagger.yaml.
 */
package eu.prinotra.ab_print;

import java.io.InputStream;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/swagger.yaml")
@Singleton
public class SwaggerSpec
{
	@GET
	@Produces("text/plain")
	public Response getSwaggerYaml() {
		InputStream is = Main.class.getResourceAsStream("static/swagger.yaml");
		return Response.ok(is, "text/plain").build();
	}
}
