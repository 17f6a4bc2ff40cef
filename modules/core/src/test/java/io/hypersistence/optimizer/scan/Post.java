/*
 * Test entity whose IDENTITY id and unidirectional @OneToMany comments list the shared scan tests
 * expect to see reported.
 */
package io.hypersistence.optimizer.scan;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity(name = "Post")
public class Post {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String title;

	@OneToMany
	private List<PostComment> comments;
}
