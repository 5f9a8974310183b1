// Stand-in for Google+'s People API: the signed-in player and the people of the in-memory PlayServer; a client that is not connected answers SIGN_IN_REQUIRED, an unreachable server NETWORK_ERROR.
package com.google.android.gms.plus;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class People {
	public static class LoadPeopleResult implements Result {
		private final Status status;
		private final PersonBuffer personBuffer;

		LoadPeopleResult(Status status, PersonBuffer personBuffer) {
			this.status = status;
			this.personBuffer = personBuffer;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public PersonBuffer getPersonBuffer() {
			return personBuffer;
		}
	}

	/** The signed-in player, or null when the client is not connected. */
	public Person getCurrentPerson(GoogleApiClient client) {
		return client.isConnected() ? PlayServer.player : null;
	}

	/** Everyone the player sees, in one page. */
	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
		return answer(client, PlayServer.visiblePeople());
	}

	/** The person with this id: one entry, or none when the server does not know the id. */
	public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String personId) {
		List<Person> found = new ArrayList<Person>();
		Person person = PlayServer.person(personId);
		if (person != null)
			found.add(person);
		return answer(client, found);
	}

	private static PendingResult<LoadPeopleResult> answer(GoogleApiClient client, List<Person> people) {
		boolean connected = client.isConnected();
		boolean ok = connected && !PlayServer.peopleUnreachable;
		Status status = new Status(ok ? CommonStatusCodes.SUCCESS : connected ? CommonStatusCodes.NETWORK_ERROR : CommonStatusCodes.SIGN_IN_REQUIRED);
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(status, new PersonBuffer(ok ? people : new ArrayList<Person>())));
	}
}
