/*
 * Test entity whose @ManyToOne post, eager by JPA default, the scan tests expect an
 * EagerFetchingEvent for.
 */
package io.hypersistence.optimizer.scan;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "PostComment")
public class PostComment {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Post post;

	private String review;
}
