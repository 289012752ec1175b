/*
 * Talks HTTP to the API manager through the Pekko client. getToken posts a client-credentials form
 * with Basic auth and returns the response's access_token. getData GETs the changes URL with the
 * given query and headers, and turns the body into T with whatever HttpResponseParser is in scope.
 * Both go through send, which reads the whole body as a string and fails the future on a
 * non-success status, tagging the message with the call's UUID.
 */
package dagr

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.Uri.Query
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import spray.json.*

import java.util.UUID
import scala.concurrent.Future

/** Turns a response body into the type that ApiParvaldnieks.getData is asked for. */
trait HttpResponseParser[T] {
  def parse(body: String): T
}

object HttpResponseParser {
  /**
   * The JsObject parser throws when the body is not JSON or not an object, which fails getData's
   * future.
   */
  given HttpResponseParser[JsObject] = _.parseJson.asJsObject
}

/** The client of the API manager: client-credentials tokens and the changes endpoint. */
class ApiParvaldnieks(config: Config)(using system: ActorSystem) {

  import system.dispatcher

  private val tokenConfig = config.getConfig("remote.api-parvaldnieks.token")

  /** The params are sent as given: their values arrive already URL-encoded. */
  def getToken(params: List[(String, String)]): Future[String] = {
    // grant_type is put first and nothing is encoded here, so a params list of ("scope", "a b")
    // gives "grant_type=client_credentials&scope=a b" as sent.
    val body = (("grant_type" -> "client_credentials") :: params).map((k, v) => s"$k=$v").mkString("&")
    send(
      HttpRequest(
        HttpMethods.POST,
        tokenConfig.getString("url"),
        List(Authorization(BasicHttpCredentials(tokenConfig.getString("client_id"), tokenConfig.getString("client_secret")))),
        HttpEntity(ContentType(MediaTypes.`application/x-www-form-urlencoded`), body)
      ),
      UUID.randomUUID()
    ).map(body => DataParserUtils.getStrFromJsValue(body.parseJson.asJsObject.fields, "access_token"))
  }

  /**
   * With bearerAuth false the token is not sent at all. extraHttpHeaders come after any
   * Authorization header, and uuid only labels the error message.
   */
  def getData[T](token: String, params: Map[String, String], bearerAuth: Boolean, extraHttpHeaders: List[HttpHeader], uuid: UUID)(
    using parser: HttpResponseParser[T]
  ): Future[T] =
    send(
      HttpRequest(
        uri = Uri(config.getString("remote.api-parvaldnieks.changes.url")).withQuery(Query(params)),
        headers = (if (bearerAuth) List(Authorization(OAuth2BearerToken(token))) else Nil) ++ extraHttpHeaders
      ),
      uuid
    ).map(parser.parse)

  def entityNrHash(entityNr: String): String = DataParserUtils.entityNrHash(entityNr)

  private def send(request: HttpRequest, uuid: UUID): Future[String] =
    Http().singleRequest(request).flatMap { response =>
      Unmarshal(response.entity).to[String].map { body =>
        // The body is unmarshalled even on failure, so the entity is consumed and its text goes
        // into the exception.
        if (response.status.isSuccess()) body
        else throw Exception(s"[$uuid] ${request.method.value} ${request.uri} answered ${response.status}: $body")
      }
    }
}
