/*
 * Walks every entity descriptor of the Hibernate session factory and inspects its mapping
 * metadata: inheritance strategy, natural-id caching, identifier generator and identifier types,
 * basic, version and association attributes. Whenever a mapping pattern matches, it sends one
 * event through the inherited sender. Each check is wrapped in an Action handed to the inherited
 * executor, and checks nest, so a per-attribute Action can start further Actions for the same
 * attribute. A ScannerContext built per entity carries the persister, metamodel, mapped class, a
 * default-constructed instance and to-one counters; the counters are filled while attributes are
 * scanned and read afterwards by postScanEntity. Hibernate internals that have no public accessor
 * are read by field name through ReflectionUtils, and those reads are guarded by null tests.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association2903539434Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association3269507280Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association3890524098Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association410542408Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association6905363521Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association8154031573Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association934543432Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association9379158467Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ElementCollectionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ManyToManyCascadeRemoveEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.OneToOneWithoutMapsIdEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.UnidirectionalOneToManyEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.EagerFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.Fetching2932477991Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.Fetching3589409627Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.Fetching6280375706Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic2998504652Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic3255393660Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic7290321656Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic8944815987Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic9843724820Event;
import io.hypersistence.optimizer.hibernate.event.mapping.cache.Cache2675130729Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier192869363Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier3384873548Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier3639790215Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier4313379358Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier6334053691Event;
import io.hypersistence.optimizer.hibernate.event.mapping.inheritance.Inheritance4741729644Event;
import io.hypersistence.optimizer.hibernate.event.mapping.inheritance.Inheritance8595998791Event;
import io.hypersistence.optimizer.util.ReflectionUtils;
import io.hypersistence.optimizer.util.StringUtils;

import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.generator.Generator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.PostInsertIdentifierGenerator;
import org.hibernate.id.enhanced.HiLoOptimizer;
import org.hibernate.id.enhanced.LegacyHiLoAlgorithmOptimizer;
import org.hibernate.id.enhanced.Optimizer;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.metamodel.mapping.EmbeddableMappingType;
import org.hibernate.metamodel.mapping.EntityIdentifierMapping;
import org.hibernate.metamodel.mapping.NonAggregatedIdentifierMapping;
import org.hibernate.metamodel.mapping.SingularAttributeMapping;
import org.hibernate.metamodel.mapping.internal.EmbeddedIdentifierMappingImpl;
import org.hibernate.metamodel.spi.EntityRepresentationStrategy;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.BasicCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.property.access.spi.PropertyAccess;
import org.hibernate.property.access.spi.Setter;
import org.hibernate.tuple.IdentifierProperty;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.hibernate.tuple.entity.EntityBasedAssociationAttribute;
import org.hibernate.tuple.entity.EntityBasedBasicAttribute;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.VersionProperty;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.ArrayType;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BagType;
import org.hibernate.type.BasicType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ForeignKeyDirection;
import org.hibernate.type.IdentifierBagType;
import org.hibernate.type.ListType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.LongNVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.NClobJdbcType;
import org.hibernate.type.descriptor.jdbc.VarbinaryJdbcType;

/**
 * Holds no state of its own; the executor, sender, dialect and session factory it uses all come
 * from AbstractHibernateScanner.
 */
public final class Hibernate63MappingScanner
	extends AbstractHibernateScanner {

	/**
	 * The context is handed unchanged to the base scanner, which supplies the inherited members
	 * used throughout this class.
	 */
	public Hibernate63MappingScanner(ConfigContext context) {
		super( context );
	}

	@Override
	public final void scan() {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// Each entity persister gets a fresh ScannerContext, so the to-one counters
					// read by postScanEntity never carry over from one entity to the next.
					getSessionFactory().getMappingMetamodel().streamEntityDescriptors()
						.forEach((entityPersister) -> {
							// Building the context also tries to instantiate the mapped class; the
							// resulting instance, or null, is what isCollectionNullByDefault later
							// inspects for default field values.
							ScannerContext scannerContext = new ScannerContext( entityPersister );
							scanEntityInheritance( scannerContext );
							scanEntityCache( scannerContext );
							// The identifier is checked on its own here because getProperties
							// below returns only the non-identifier attributes.
							scanEntityIdentifier( scannerContext );

							NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
							for ( NonIdentifierAttribute entityAttribute : entityAttributes ) {
								scanEntityAttribute( entityAttribute, scannerContext );
							}

							// Runs after the attribute loop because it reads associationInfo,
							// whose counters are incremented only inside
							// scanEntityBasedAssociationAttribute.
							postScanEntity( scannerContext );
						} );
				}
			}
		);
	}

	private void scanEntityInheritance(ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;
					// A union-subclass persister is reported only when isMultiTable says the
					// hierarchy spans several tables.
					if(entityPersister instanceof UnionSubclassEntityPersister) {
						UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister)
									entityPersister;
						if(unionSubclassEntityPersister.isMultiTable()) {
							sender.send(
								new Inheritance4741729644Event()
							);
						}
					}
					else if(entityPersister instanceof SingleTableEntityPersister) {
						SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister)
								entityPersister;
						// Limiting the check to the root entity (root name equals own name)
						// reports a single-table hierarchy once rather than once per subclass. The
						// discriminator null test has to come first because getJdbcType is called
						// on the discriminator type.
						if(singleTableEntityPersister.getRootEntityName().equals(
								singleTableEntityPersister.getEntityName()
							) && singleTableEntityPersister.getDiscriminatorType() != null &&
							singleTableEntityPersister.getDiscriminatorType().getJdbcType().isString()) {
							sender.send(
								new Inheritance8595998791Event()
							);
						}
					}
				}
			}
		);
	}

	private void scanEntityCache(ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;
					// Matches entities that declare a natural identifier but have no natural-id
					// cache configured.
					if ( entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache() ) {
						sender.send(
							new Cache2675130729Event()
						);
					}
				}
			}
		);
	}

	private void scanEntityIdentifier(ScannerContext scannerContext) {
		EntityPersister entityPersister = scannerContext.entityPersister;
		// A CompositeNestedGeneratedValueGenerator wraps separate sub-generators for the parts of
		// a composite key, so it takes its own path. Any other generator, including null, goes to
		// the basic identifier check.
		Generator identifierGenerator = entityPersister.getGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator(
				(CompositeNestedGeneratedValueGenerator) identifierGenerator,
				scannerContext
			);
		}
		else {
			scanBasicIdentifierGenerator(
				identifierGenerator,
				identifierPropertyName,
				scannerContext
			);
		}
	}

	/**
	 * Classifies a single generator by its class, passes sequence and table optimizers on to the
	 * hi/lo check, and then tests whether the entity identifier's Java type is primitive.
	 */
	private void scanBasicIdentifierGenerator(
		Generator identifierGenerator,
		String identifierPropertyName,
		ScannerContext scannerContext) {

		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// The post-insert test comes first, so an IdentityGenerator is reported with
					// its own event and any other post-insert generator with a different one.
					if(identifierGenerator instanceof PostInsertIdentifierGenerator) {
						if(identifierGenerator instanceof IdentityGenerator) {
							sender.send(
								new Identifier192869363Event()
							);
						}
						else {
							sender.send(
								new Identifier4313379358Event()
							);
						}
					}
					else if(identifierGenerator instanceof SequenceStyleGenerator) {
						// The dialect's sequence support decides this event. The optimizer is
						// inspected either way.
						if(!dialect.getSequenceSupport().supportsSequences()) {
							sender.send(
								new Identifier6334053691Event()
							);
						}

						Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
						scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					}
					else if(identifierGenerator instanceof TableGenerator) {
						// A TableGenerator sends this event unconditionally, the same event a
						// sequence generator sends on a dialect without sequences, and then goes
						// through the same optimizer check.
						sender.send(
							new Identifier6334053691Event()
						);

						Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
						scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					}

					// The primitive-type test runs for every generator kind. It reads the private
					// propertyAccess field of the identifier mapping, and if that field is absent
					// or null the test is skipped.
					EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
					PropertyAccess propertyAccess =
						(PropertyAccess) ReflectionUtils.getFieldValueOrNull(
							entityIdentifierMapping, "propertyAccess");
					if (propertyAccess != null) {
						Type identifierType = propertyAccess.getGetter().getReturnType();
						// Only a plain Class return type can be tested. For example, a getter
						// returning int gives int.class, which is primitive and sends the event,
						// while Long does not.
						if(identifierType instanceof Class) {
							Class identifierClass = (Class) identifierType;
							if(identifierClass.isPrimitive()) {
								sender.send(
									new Identifier3384873548Event()
								);
							}
						}

					}
				}
			}
		);
	}

	private void scanCompositeIdentifierGenerator(
		CompositeNestedGeneratedValueGenerator identifierGenerator,
		ScannerContext scannerContext) {

		// First scans each generated part of the composite key, then checks every key attribute
		// for a primitive Java type.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityMetamodel entityMetamodel = scannerContext.entityPersister.getEntityMetamodel();
					//noinspection unchecked
					List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
							ReflectionUtils.getFieldValueOrNull(
								identifierGenerator, "generationPlans");
					// The plan list comes from a private field, so a null result just skips the
					// sub-generator scan.
					if(generationPlans != null) {
						for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan :
							generationPlans) {
							IdentifierGenerator subGenerator = (IdentifierGenerator)
								ReflectionUtils.getFieldValueOrNull(generationPlan, "subgenerator");
							Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
								generationPlan, "injector");
							// Both the subgenerator and the injector are required. The injector's
							// setter method name is passed along as the property name.
							if(subGenerator != null && injector != null) {
								scanBasicIdentifierGenerator(
									subGenerator, injector.getMethodName(), scannerContext
								);
							}
						}

					}

					// The per-part primitive checks run only when the identifier property's type
					// is a ComponentType; otherwise componentType stays null and nothing further
					// happens.
					ComponentType componentType = null;
					IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
					if(identifierProperty != null) {
						if(identifierProperty.getType() instanceof ComponentType) {
							componentType = (ComponentType) identifierProperty.getType();
						}
					}

					if(componentType != null) {
						EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
						// A non-aggregated identifier (several id attributes on the entity)
						// exposes its parts through the identifier value mapper. Each part is cast
						// to SingularAttributeMapping to reach its getter.
						if (entityIdentifierMapping instanceof NonAggregatedIdentifierMapping) {
							NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping = (NonAggregatedIdentifierMapping) entityIdentifierMapping;
							NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper = nonAggregatedIdentifierMapping.getIdentifierValueMapper();
							identifierValueMapper.forEachAttribute(
								(index, attributeMapping) -> {
									Type identifierType =
										((SingularAttributeMapping) attributeMapping).getPropertyAccess().getGetter().getReturnType();
									if (identifierType instanceof Class) {
										Class identifierClass = (Class) identifierType;
										if (identifierClass.isPrimitive()) {
											// One event is sent per primitive part. A key made of
											// an int and a long part therefore sends two events.
											sender.send(
												new Identifier3384873548Event()
											);
										}
									}
								}
							);
						}
						else if (entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl) {
							// An embedded identifier exposes its parts through the embeddable type
							// descriptor, and each part's getter return type is tested the same
							// way.
							EmbeddedIdentifierMappingImpl embeddedIdentifierMapping = (EmbeddedIdentifierMappingImpl)
								entityIdentifierMapping;
							EmbeddableMappingType embeddableMappingType = embeddedIdentifierMapping
								.getEmbeddableTypeDescriptor();
							embeddableMappingType.forEachAttributeMapping((attributeMapping) -> {
								Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();
								Type identifierType = compositeIdentifierGetter.getReturnType();
								if (identifierType instanceof Class) {
									Class identifierClass = (Class) identifierType;
									if (identifierClass.isPrimitive()) {
										sender.send(
											new Identifier3384873548Event()
										);
									}
								}
							});
						}
					}
				}
			}
		);
	}

	private void scanEntitySequenceBasedIdentifier(
		Optimizer identifierOptimizer,
		ScannerContext scannerContext) {

		// Matches the hi/lo optimizer in both its current and legacy forms. Any other optimizer,
		// or null, sends nothing.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if (identifierOptimizer instanceof HiLoOptimizer
						|| identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
						sender.send(
							new Identifier3639790215Event()
						);
					}
				}
			}
		);
	}

	private void scanEntityAttribute(
		NonIdentifierAttribute entityAttribute,
		ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// Dispatches on the attribute's runtime class. An attribute that is none of
					// the three kinds is ignored.
					if(entityAttribute instanceof EntityBasedAssociationAttribute) {
						scanEntityBasedAssociationAttribute(
							(EntityBasedAssociationAttribute) entityAttribute, scannerContext
						);
					}
					else if(entityAttribute instanceof EntityBasedBasicAttribute) {
						scanEntityBasedBasicAttribute(
							(EntityBasedBasicAttribute) entityAttribute, scannerContext
						);
					}
					else if(entityAttribute instanceof VersionProperty) {
						scanVersionProperty(
							(VersionProperty) entityAttribute, scannerContext
						);
					}
				}
			}
		);
	}

	private void scanEntityBasedBasicAttribute(
		EntityBasedBasicAttribute entityAttribute,
		ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					org.hibernate.type.Type attributeType = entityAttribute.getType();
					if(attributeType instanceof BasicType) {
						BasicType basicType = (BasicType) attributeType;
						// The JDBC type codes are resolved against the session factory. For
						// example, an enum stored by name maps to {VARCHAR} and matches, while an
						// enum stored by ordinal maps to an integer code and does not.
						int[] sqlTypes = basicType.getSqlTypeCodes(scannerContext.sessionFactory);
						if (Enum.class.isAssignableFrom(basicType.getJavaType()) &&
							sqlTypes.length == 1 &&
							sqlTypes[0] == Types.VARCHAR) {
							sender.send(
								new Basic2998504652Event()
							);
						}
						// A LOB-like attribute, as judged by isLobType, that is not marked lazy
						// sends the event.
						if (isLobType(attributeType) && !entityAttribute.isLazy()) {
							boolean updatable = entityAttribute.isUpdateable();
							boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
							sender.send(
								new Basic7290321656Event()
							);
						}
					}
				}
			}
		);
	}

	private void postScanEntity(ScannerContext scannerContext) {
		// All three conditions are needed: a SQL Server dialect or one of its subclasses, at least
		// one many-to-one or one-to-one-without-MapsId counted for this entity, and dynamic update
		// turned off.
		if( SQLServerDialect.class.isAssignableFrom( dialect.getClass() )
			&& scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()
			&& !scannerContext.entityMetamodel.isDynamicUpdate() ) {
			sender.send( new Association9379158467Event() );
		}
	}

	/**
	 * Only AbstractStandardBasicType exposes the JdbcType tested here; any other type returns
	 * false. VARBINARY and LONGNVARCHAR count alongside BLOB, CLOB and NCLOB.
	 */
	private boolean isLobType(org.hibernate.type.Type attributeType) {
		if ( attributeType instanceof AbstractStandardBasicType ) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			JdbcType jdbcType = standardBasicType.getJdbcType();
			if(jdbcType instanceof BlobJdbcType || jdbcType instanceof ClobJdbcType ||
				jdbcType instanceof NClobJdbcType || jdbcType instanceof VarbinaryJdbcType ||
				jdbcType instanceof LongNVarcharJdbcType) {
				return true;
			}
		}
		return false;
	}

	private void scanEntityBasedAssociationAttribute(
		EntityBasedAssociationAttribute entityAttribute,
		ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// JOIN fetch mode marks any association as eager. For collections this is the
					// only test; to-one entity types get the extra checks below.
					boolean eagerFetching = ( entityAttribute.getFetchMode() == FetchMode.JOIN );

					AssociationType associationType = entityAttribute.getType();

					if ( !eagerFetching && associationType instanceof EntityType ) {
						EntityType entityType = (EntityType) associationType;
						// The entity type's own eager flag can make the association eager even
						// when the fetch mode is not JOIN.
						eagerFetching = entityType.isEager( null );
						Joinable joinable = entityType.getAssociatedJoinable( scannerContext.entityPersister.getFactory() );
						if(joinable instanceof EntityPersister) {
							EntityPersister joinableEntityPersister = (EntityPersister) joinable;
							// A target entity whose metamodel is not lazy also makes the
							// association eager, whatever the mapping of this attribute.
							if( !joinableEntityPersister.getEntityMetamodel().isLazy() ) {
								eagerFetching = true;
							}
						}
					}

					if ( eagerFetching ) {
						sender.send(
							new EagerFetchingEvent( scannerContext.entityClass, entityAttribute.getName() )
						);
					}

					// The batch and subselect checks only ever return true for collection-valued
					// attributes.
					if ( usesBatchFetch( entityAttribute, scannerContext ) ) {
						sender.send(
							new Fetching3589409627Event()
						);
					}

					if ( usesSubSelectFetch( entityAttribute, scannerContext ) ) {
						sender.send(
							new Fetching2932477991Event()
						);
					}

					// The to-one classification comes first. A to-one association with MapsId, or
					// a classification of NOT_AVAILABLE, falls through to the collection branch,
					// which does nothing for a non-collection type.
					ToOneAssociationType toOneAssociationType = getToOneAssociationType( entityAttribute );
					if ( ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType ) {
						sender.send( new OneToOneWithoutMapsIdEvent( scannerContext.entityClass, entityAttribute.getName() ) );
						// These counters feed postScanEntity's SQL Server check after all of the
						// entity's attributes have been scanned.
						scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
					}
					else if ( ToOneAssociationType.MANY_TO_ONE == toOneAssociationType ) {
						scannerContext.associationInfo.manyToOneCount++;
					}
					else if ( ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType ) {
						if (associationType instanceof OneToOneType) {
							OneToOneType oneToOneType = (OneToOneType) associationType;
							boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
							// The parent side is reported when it is optional or does not
							// reference the primary key, but only if the entity is not
							// bytecode-instrumented.
							if ((oneToOneType.isNullable() || !oneToOneType.isReferenceToPrimaryKey()) && !enhancedForLazyLoading) {
								sender.send(new Association934543432Event());
							}
						}
					}
					// List, Set or array
					else if ( entityAttribute.getType().isCollectionType() ) {
						// The collection persister is looked up by the collection role, so the
						// checks below see the resolved runtime settings.
						CollectionType collectionType = (CollectionType) entityAttribute.getType();
						CollectionPersister collectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels()
							.getMappingMetamodel().getCollectionDescriptor( collectionType.getRole() );
						if ( collectionPersister.isExtraLazy() ) {
							sender.send(
								new Fetching6280375706Event()
							);
						}

						// A collection whose elements are not entities is an element collection.
						// List-like (bag, list, id-bag) and array forms each send their own event
						// before the general element-collection event, which is sent in every
						// case.
						if ( isElementCollection( collectionPersister ) ) {
							if ( isList( collectionPersister ) ) {
								sender.send(
									new Association3269507280Event()
								);
							}
							else if ( isArray( collectionPersister ) ) {
								sender.send(
									new Association410542408Event()
								);
							}
							sender.send(
								new ElementCollectionEvent( scannerContext.entityClass, entityAttribute.getName() )
							);
						}
						else if ( collectionPersister.getElementType() instanceof ManyToOneType ) {
							if ( isUnidirectionalOneToManyWithJoinColumn( collectionPersister ) ) {
								sender.send(
									new UnidirectionalOneToManyEvent( scannerContext.entityClass, entityAttribute.getName() )
								);
							}
							else if ( collectionPersister.isManyToMany() ) {
								// Collections mapped through a join table are classified by
								// getManyToManyAssociationType, because a join-table one-to-many
								// also appears as many-to-many here.
								ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
									entityAttribute, collectionPersister, scannerContext
								);
								if ( manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY ) {
									// Only a bag-typed many-to-many sends this event; set and list
									// types do not.
									if ( entityAttribute.getType() instanceof BagType ) {
										sender.send(
											new Association3890524098Event()
										);
									}

									// The event is sent when the cascade style includes delete.
									if ( entityAttribute.getCascadeStyle().doCascade( CascadingActions.DELETE ) ) {
										sender.send(
											new ManyToManyCascadeRemoveEvent( scannerContext.entityClass, entityAttribute.getName() )
										);
									}

									// For an inverse, mutable many-to-many the child class is
									// searched first for add/remove methods taking the parent,
									// then the parent class for ones taking the child. The event
									// is sent only when neither class has both methods.
									if ( collectionPersister.isInverse() && collectionPersister.isMutable() ) {
										Class<?> parentEntityClass = scannerContext.entityClass;
										Class<?> childEntityClass = collectionPersister.getElementType().getReturnedClass();
										BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus( childEntityClass, parentEntityClass );

										if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
											bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus( parentEntityClass, childEntityClass );

											if (!bidirectionalSynchronizationMethodStatus.isValid()) {
												sender.send(
													new Association2903539434Event()
												);
											}
										}
									}
								}
								else if ( manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY ) {
									sender.send(
										new Association8154031573Event()
									);
								}
							}
							else if ( collectionPersister.isMutable() ) {
											// Any other mutable entity collection (for example a
											// mappedBy one-to-many) checks only the parent class
											// for add and remove methods taking the child.
											Class<?> parentEntityClass = scannerContext.entityClass;
											Class<?> childEntityClass = collectionPersister.getElementType().getReturnedClass();
											BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus( parentEntityClass, childEntityClass );

											if (!bidirectionalSynchronizationMethodStatus.isValid()) {
												sender.send(
													new Association2903539434Event()
												);
											}
										}
						}

						// Runs for every collection attribute, whichever branch above matched.
						if ( isCollectionNullByDefault( entityAttribute, scannerContext ) ) {
							sender.send(
								new Association6905363521Event()
							);
						}
					}
				}
			}
		);
	}

	private void scanVersionProperty(
		VersionProperty versionProperty,
		ScannerContext scannerContext) {
		// Sends a separate event for each of three JDBC codes of the version column: TIMESTAMP,
		// INTEGER and BIGINT. Any other code, or a type that is not an AbstractStandardBasicType,
		// sends nothing.
		executor.execute(
				new Action() {
					@Override
					public void execute() {
						org.hibernate.type.Type versionType = versionProperty.getType();
						if(versionType instanceof AbstractStandardBasicType) {
							AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType)
								versionType;
							JdbcType jdbcType = standardBasicType.getJdbcType();
							int sqlType = jdbcType.getJdbcTypeCode();
							if(Types.TIMESTAMP == sqlType) {
								sender.send(
									new Basic3255393660Event()
								);
							}
							else if(Types.INTEGER == sqlType) {
								sender.send(
									new Basic9843724820Event()
								);
							}
							else if(Types.BIGINT == sqlType) {
								sender.send(
									new Basic8944815987Event()
								);
							}
						}
					}
				}
		);
	}

	private boolean isElementCollection(CollectionPersister collectionPersister) {
		// Anything whose element type is not an entity type counts as an element collection,
		// including basic values and embeddables.
		return !( collectionPersister.getElementType() instanceof EntityType );
	}

	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		// Bag, list and id-bag are all treated as list-like. Set and map types return false.
		return collectionType instanceof BagType || collectionType instanceof ListType ||
			collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * Classifies a to-one attribute from its association type and the owning entity's identifier
	 * generator. Every ManyToOneType that is not a one-to-one with a matching foreign generator
	 * ends up as MANY_TO_ONE.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();
		if ( associationType instanceof ManyToOneType ) {
			ManyToOneType manyToOneType =  (ManyToOneType) associationType;

			// A logical one-to-one without a ForeignGenerator on the owning entity counts as a
			// one-to-one without MapsId.
			if ( manyToOneType.isLogicalOneToOne() ) {
				Generator identifierGenerator = entityAttribute.getSource().getGenerator();
				if ( !( identifierGenerator instanceof ForeignGenerator ) ) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}
				ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
				// For example, a foreign generator on property "post" combined with a many-to-one
				// also named "post" gives ONE_TO_ONE_WITH_MAPS_ID. Names that differ and do not
				// reference the primary key fall through to MANY_TO_ONE.
				if ( foreignGenerator.getPropertyName().equals( manyToOneType.getPropertyName() ) ||
						manyToOneType.isReferenceToPrimaryKey() ) {
					return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}
			return ToOneAssociationType.MANY_TO_ONE;
		}
		else if ( associationType instanceof OneToOneType ) {
			OneToOneType oneToOneType = (OneToOneType) associationType;
			// Only a true one-to-one whose foreign key points toward the parent is the parent
			// side. Any other OneToOneType returns NOT_AVAILABLE.
			if ( oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT ) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		// Requires all three conditions: a one-to-many, not inverse, and a null or empty mappedBy
		// property.
		return collectionPersister.isOneToMany() &&
			!collectionPersister.isInverse() &&
			StringUtils.isNullOrEmpty( collectionPersister.getMappedByProperty() );
	}

	/**
	 * True only for a collection whose persister is an AbstractCollectionPersister with a positive
	 * batch size, so a batch size of 10 matches and 0 does not.
	 */
	private boolean usesBatchFetch(
		EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if ( associationType.isCollectionType() ) {
			Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
			if(joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if ( collectionPersister.getBatchSize() > 0 ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True only for a collection whose persister is an AbstractCollectionPersister that reports
	 * subselect loading.
	 */
	private boolean usesSubSelectFetch(
		EntityBasedAssociationAttribute entityAttribute,
		ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if ( associationType.isCollectionType() ) {
			Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
			if(joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if ( collectionPersister.isSubselectLoadable() ) {
					return true;
				}
			}
		}

		return false;
	}

	private ManyToManyAssociationType getManyToManyAssociationType(
		EntityBasedAssociationAttribute entityAttribute,
		CollectionPersister collectionPersister,
		ScannerContext scannerContext) {
		// The cast reaches the element entity's persister, whose attributes are then searched for
		// the other side of the association.
		EntityPersister otherSideEntityPersister =
			(( BasicCollectionPersister ) collectionPersister).getElementPersister();
		EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
		for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
			if(otherSideAttribute.getType().isCollectionType()) {
				CollectionType otherSideAttributeCollectionType = (CollectionType) otherSideAttribute.getType();
				CollectionPersister otherSideCollectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels()
					.getMappingMetamodel().getCollectionDescriptor( otherSideAttributeCollectionType.getRole() );
				// A matching mappedBy alone is not enough; the table comparison below must also
				// match before the method returns.
				if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
					String tableName = entityAttribute.getType().getAssociatedJoinable( scannerContext.sessionFactory ).getTableName();
					String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute).
						getType().getAssociatedJoinable( scannerContext.sessionFactory ).getTableName();
					if(tableName.equals(otherSideTableName)) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		// Only a Field or Method member is inspected. A null member skips straight to the
		// MANY_TO_MANY fallback.
		Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
		if(entityAttributeMember instanceof Field) {
			Field entityAttributeField = (Field) entityAttributeMember;
			if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		else if(entityAttributeMember instanceof Method) {
			Method entityAttributeMethod = (Method) entityAttributeMember;
			if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * Reads the representation strategy's private propertyAccessMap, looks up this attribute by
	 * name and returns the getter's member: a Field for field access or a Method for property
	 * access. It returns null when the map cannot be read.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = entityAttribute.getSource();
		EntityRepresentationStrategy entityRepresentationStrategy =
			entityPersister.getRepresentationStrategy();

		Map propertyAccessMap = (Map) ReflectionUtils.getFieldValueOrNull(
			entityRepresentationStrategy, "propertyAccessMap");
		if(propertyAccessMap != null) {
			PropertyAccess propertyAccess = (PropertyAccess)
				propertyAccessMap.get(entityAttribute.getName());
			return propertyAccess.getGetter().getMember();
		}
		return null;
	}

	/**
	 * Each flag records an empty result from ReflectionUtils for methods on thisEntityClass
	 * starting with "add" or "remove", filtered by thatEntityClass. True therefore means that
	 * method was not found.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
		Class<?> thisEntityClass, Class<?> thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
			ReflectionUtils.getMethodsStartingWithPrefix( thisEntityClass, "add", thatEntityClass ).isEmpty(),
			ReflectionUtils.getMethodsStartingWithPrefix( thisEntityClass, "remove", thatEntityClass ).isEmpty()
		);
	}

	/**
	 * Needs the instance created with the context and returns false when there is none or when the
	 * entity is enhanced for lazy loading. For example, a tags field with no initializer is null
	 * on the fresh instance and returns true, while one initialized to new ArrayList<>() returns
	 * false.
	 */
	private boolean isCollectionNullByDefault(
		EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;
		if ( entity == null || scannerContext.entityPersister.getBytecodeEnhancementMetadata().isEnhancedForLazyLoading() ) {
			return false;
		}

		// The field is located by the attribute name on the mapped class; if no field is found the
		// result is false.
		Field attributeField = ReflectionUtils.getFieldOrNull( scannerContext.entityClass, entityAttribute.getName() );
		if ( attributeField != null ) {
			Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull( entity, attributeField );
			if ( attributeDefaultValue == null ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Result of getToOneAssociationType. Only ONE_TO_ONE_WITHOUT_MAPS_ID, MANY_TO_ONE and
	 * PARENT_SIDE_ONE_TO_ONE trigger work in the association scan.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Result of getManyToManyAssociationType, where MANY_TO_MANY is also the fallback when nothing
	 * else is known.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Holds whether the add and remove methods were absent from the class that was searched.
	 */
	private static final class BidirectionalSynchronizationMethodStatus {
		private final boolean addMethodMissing;
		private final boolean removeMethodMissing;

		BidirectionalSynchronizationMethodStatus(boolean addMethodMissing, boolean removeMethodMissing) {
			this.addMethodMissing = addMethodMissing;
			this.removeMethodMissing = removeMethodMissing;
		}

		boolean isAddMethodMissing() {
			return addMethodMissing;
		}

		boolean isRemoveMethodMissing() {
			return removeMethodMissing;
		}

		boolean isValid() {
			// Valid only when both methods were found; a missing add or a missing remove alone
			// makes it invalid.
			return ( !addMethodMissing && !removeMethodMissing );
		}
	}

	/**
	 * Per-entity state built in scan and shared by every Action started for that entity.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class<?> entityClass;
		private final Object entity;
		/**
		 * Created anew with each context, so the counts always start at zero for every entity.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();


		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// When the class cannot be instantiated this stays null, and the null-default
			// collection check then always returns false for this entity.
			this.entity = ReflectionUtils.newInstanceOrNull( this.entityClass );
		}

		/**
		 * Counts only many-to-one and one-to-one-without-MapsId attributes, the two kinds
		 * postScanEntity cares about.
		 */
		static class AssociationInfo {
			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				// True as soon as either counter has been incremented once.
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}
}
