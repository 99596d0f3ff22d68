package com.xk72.amf.rpc;

import com.evtavia.amf.AMFDeserializer;
import com.evtavia.amf.AMFExternalizedObject;
import com.evtavia.amf.AMFMixedArray;
import com.evtavia.amf.AMFTypedObject;
import com.evtavia.amf.AmfContext;
import com.evtavia.amf.AmfHeader;
import com.evtavia.amf.AmfMessage;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Pairs the calls of an AMF remoting request with the results of its response. A call goes to
 * the target of a request part; Flex messaging calls (target "null") name the destination and
 * operation of the RemotingMessage they carry.
 */
public final class AMFRPC
{
	private static final String FLEX_MESSAGES = "flex.messaging.messages.";
	/**
	 * Names under which a Flex message arrives in its externalized form; the data holds the
	 * message fields.
	 */
	private static final List<String> SMALL_MESSAGES = Arrays.asList("DSA", "DSK", "DSC");

	private AMFRPC()
	{
	}

	public static AmfMessage parseRequest(byte[] body, AmfContext context) throws IOException
	{
		return new AMFDeserializer(context).readMessage(new ByteArrayInputStream(body));
	}

	public static AmfMessage parseResponse(byte[] body, AmfMessage request, AmfContext context) throws IOException
	{
		return new AMFDeserializer(context).readMessage(new ByteArrayInputStream(body));
	}

	public static AMFMethodList buildMethodList(Transaction transaction, AmfMessage request, AmfMessage response)
	{
		final List<AMFMethod> methods = new ArrayList<AMFMethod>();
		for (AmfHeader call : request.getHeaders())
		{
			String name = call.getTarget();
			Object parameters = call.getData();
			// A single parameter is unwrapped, since a Flex message arrives as the only parameter.
			final AMFMixedArray message = flexMessage(parameters instanceof List && ((List<?>) parameters).size() == 1 ? ((List<?>) parameters).get(0) : parameters);
			// Only a message with an operation counts as a Flex call. Any other part keeps its
			// target and data.
			if (message != null && message.containsKey("operation"))
			{
				// The destination is preferred; the source is used when it is absent.
				final Object destination = message.get("destination") != null ? message.get("destination") : message.get("source");
				// For example, destination "users" and operation "find" give "users.find".
				name = (destination != null ? destination + "." : "") + message.get("operation");
				parameters = message.get("body");
			}
			methods.add(new AMFMethod(name, toList(parameters), findResult(response, call.getResponse())));
		}
		return new AMFMethodList(methods);
	}

	/**
	 * The fields of a Flex message, including one sent in the small (externalized) form.
	 */
	private static AMFMixedArray flexMessage(Object value)
	{
		if (value instanceof AMFExternalizedObject && SMALL_MESSAGES.contains(((AMFExternalizedObject) value).getName()))
		{
			return (AMFMixedArray) ((AMFExternalizedObject) value).getData();
		}
		if (value instanceof AMFTypedObject && ((AMFTypedObject) value).getName() != null && ((AMFTypedObject) value).getName().startsWith(FLEX_MESSAGES))
		{
			// A typed object is already a mixed array of its fields.
			return (AMFTypedObject) value;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> toList(Object parameters)
	{
		// Null becomes an empty list; a list is returned as is, and any other value is wrapped as
		// the only element.
		if (parameters == null)
		{
			return Collections.emptyList();
		}
		if (parameters instanceof List)
		{
			return (List<Object>) parameters;
		}
		return Collections.singletonList(parameters);
	}

	/**
	 * The data of the response part answering responseUri ("/1" is answered by "/1/onResult" or
	 * "/1/onStatus"); a Flex acknowledge message gives its body.
	 */
	private static Object findResult(AmfMessage response, String responseUri)
	{
		if (response == null || responseUri == null)
		{
			return null;
		}
		for (AmfHeader part : response.getHeaders())
		{
			// The added '/' stops "/1" from matching "/10/onResult". The first matching part wins.
			if (part.getTarget() != null && part.getTarget().startsWith(responseUri + "/"))
			{
				final AMFMixedArray message = flexMessage(part.getData());
				// Only an onResult acknowledge gives its body. An onStatus part returns its whole
				// data, e.g. the fault message.
				if (message != null && part.getTarget().endsWith("/onResult") && message.containsKey("body"))
				{
					return message.get("body");
				}
				return part.getData();
			}
		}
		return null;
	}

	/**
	 * The calls of one request, in order.
	 */
	public static final class AMFMethodList implements Iterable<AMFMethod>
	{
		private final List<AMFMethod> methods;

		AMFMethodList(List<AMFMethod> methods)
		{
			this.methods = methods;
		}

		public AMFMethod get(int index)
		{
			return methods.get(index);
		}

		public int size()
		{
			return methods.size();
		}

		@Override
		public Iterator<AMFMethod> iterator()
		{
			return methods.iterator();
		}
	}
}
