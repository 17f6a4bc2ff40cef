/*
 * Jakarta mapping of the core test PostComment, whose @ManyToOne post is eager by the JPA default.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity(name = "PostComment")
public class PostComment {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Post post;

	private String review;
}
