/*
 * Jakarta mapping of the core test Post, with the same IDENTITY id and unidirectional comments
 * list, supplied to the Hibernate 6 scan tests.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import java.util.List;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

@Entity(name = "Post")
public class Post {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String title;

	@OneToMany
	private List<PostComment> comments;
}
