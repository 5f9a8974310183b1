// Stand-in for Google+'s Person: a person of the in-memory PlayServer (gender 0 male, 1 female, 2 other).
package com.google.android.gms.plus.model.people;

public class Person {
	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final String displayName;
	private final Image image;
	private final String birthday;
	private final int gender;

	/** imageUrl null: the person has no image. */
	public Person(String id, String displayName, String imageUrl, String birthday, int gender) {
		this.id = id;
		this.displayName = displayName;
		this.image = imageUrl != null ? new Image(imageUrl) : null;
		this.birthday = birthday;
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Image getImage() {
		return image;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getGender() {
		return gender;
	}
}
