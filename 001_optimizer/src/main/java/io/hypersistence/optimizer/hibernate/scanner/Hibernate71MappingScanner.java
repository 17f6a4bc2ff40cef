/*
 * Checks the Hibernate mapping of every entity persister in the session factory and sends a
 * specific event through the inherited sender each time a mapping matches one of its rules. For
 * each persister a ScannerContext gathers the persister, its metamodel, the mapped class and a
 * sample instance built by reflection. Entities in org.hibernate.envers packages are skipped. The
 * inheritance, natural-id cache and identifier checks run first, then each non-identifier
 * attribute is routed by kind to the basic, association or version checks. Association checks
 * count to-one links in the context's AssociationInfo, and postScanEntity reads those counts last
 * to decide on one dialect-specific event. Most checks are wrapped in an Action handed to the
 * inherited executor, and several read Hibernate internals by field name through ReflectionUtils.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMetadata;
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
import java.util.stream.Stream;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.generator.Generator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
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
import org.hibernate.metamodel.spi.MappingMetamodelImplementor;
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
 * <code>Hibernate71MappingScanner</code> - Scans the Hibernate entity mappings and reports mapping issues
 */
public final class Hibernate71MappingScanner extends AbstractHibernateScanner {

	/**
	 * Passes the configuration to AbstractHibernateScanner; the executor, sender, dialect and
	 * getSessionFactory used throughout are not declared in this class, so they come from that
	 * superclass.
	 */
	public Hibernate71MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	/**
	 * Entry point: runs the whole per-entity pass inside a single Action given to the executor.
	 */
	@Override
	public final void scan() {
		executor.execute( new Action() {
			@Override
			public void execute() {
				final SessionFactoryImplementor sessionFactory = getSessionFactory();
				final MappingMetamodelImplementor mappingMetamodel = sessionFactory.getMappingMetamodel();
				// One persister per mapped entity, so each subclass of a hierarchy gets its own
				// pass and its own ScannerContext.
				final Stream<EntityPersister> entityPersisterStream = mappingMetamodel.streamEntityDescriptors();
				entityPersisterStream.forEach(
					entityPersister -> {
						// The context is built before the package test because the entity class is
						// read from it; building it also attempts to instantiate that class.
						final ScannerContext scannerContext = new ScannerContext( entityPersister );
						final Package entityPackage = scannerContext.entityClass.getPackage();
						final String packageName = entityPackage.getName();
						// Audit entities generated by Hibernate Envers are left out, so they
						// produce no events at all.
						if(packageName.startsWith("org.hibernate.envers")) {
							return;
						}
						// These three checks need only the persister. Attribute checks follow, and
						// postScanEntity must come last because it reads counters that the
						// association checks increment.
						scanEntityInheritance( scannerContext );
						scanEntityCache( scannerContext );
						scanEntityIdentifier( scannerContext );
						// getProperties holds only non-identifier attributes; the identifier is
						// covered by scanEntityIdentifier above.
						final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
						for( NonIdentifierAttribute entityAttribute : entityAttributes ) {
							scanEntityAttribute(
								entityAttribute,
								scannerContext
							);
						}
						postScanEntity( scannerContext );
					}
				);
			}
		} );
	}

	/**
	 * Table-per-class hierarchies (UnionSubclassEntityPersister) send Inheritance4741729644Event
	 * when the persister spans several tables. Single-table hierarchies send
	 * Inheritance8595998791Event only from the root entity, and only when the discriminator's JDBC
	 * type is a string. Any other persister kind sends nothing from here.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute(
			new Action()  {
				@Override
				public void execute() {
					final EntityPersister entityPersister = scannerContext.entityPersister;
					if ( entityPersister instanceof UnionSubclassEntityPersister ) {
						final UnionSubclassEntityPersister unionSubclassEntityPersister =
							(UnionSubclassEntityPersister) entityPersister;
						if ( unionSubclassEntityPersister.hasMultipleTables() ) {
							sender.send( new Inheritance4741729644Event() );
						}
					}
					else if ( entityPersister instanceof SingleTableEntityPersister ) {
						final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
						// The root-name test limits a hierarchy to one event: with root Animal and
						// subclass Dog, Dog's persister compares "Animal" to "Dog" and is skipped.
						// The null test must come before getJdbcType, because a single-table
						// entity may have no discriminator.
						if ( singleTableEntityPersister.getRootEntityName().equals( singleTableEntityPersister.getEntityName() )
								&& singleTableEntityPersister.getDiscriminatorType() != null
								&& singleTableEntityPersister.getDiscriminatorType().getJdbcType().isString() ) {
							sender.send( new Inheritance8595998791Event() );
						}
					}
				}
			}
		);
	}

	/**
	 * Sends Cache2675130729Event when the entity declares a natural identifier but its natural-id
	 * lookups are not cached.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(
			new Action()  {
				@Override
				public void execute() {
					final EntityPersister entityPersister = scannerContext.entityPersister;
					if ( entityPersister.hasNaturalIdentifier() && ! entityPersister.hasNaturalIdCache() ) {
						sender.send( new Cache2675130729Event() );
					}
				}
			}
		);
	}

	/**
	 * Chooses a path by generator type and runs directly rather than in its own Action. A
	 * CompositeNestedGeneratedValueGenerator is split into its parts, and any other generator,
	 * including null, goes to the basic check.
	 */
	private void scanEntityIdentifier(ScannerContext scannerContext) {
        final EntityPersister entityPersister = scannerContext.entityPersister;
        final Generator identifierGenerator = entityPersister.getGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();
        if ( identifierGenerator instanceof CompositeNestedGeneratedValueGenerator ) {
            final CompositeNestedGeneratedValueGenerator compositeNestedGeneratedValueGenerator = (CompositeNestedGeneratedValueGenerator) identifierGenerator;
            scanCompositeIdentifierGenerator( compositeNestedGeneratedValueGenerator, scannerContext );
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
	 * Classifies one generator. Post-insert generators send one event for IdentityGenerator and
	 * another for every other post-insert kind. SequenceStyleGenerator sends
	 * Identifier6334053691Event only when the dialect lacks sequences, while TableGenerator always
	 * sends it; both then pass their optimizer on for the hi/lo check. The primitive-type check at
	 * the end runs whatever the generator was.
	 */
	private void scanBasicIdentifierGenerator(final Generator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
		executor.execute(
				new Action()  {
					@Override
					public void execute() {
						if ( identifierGenerator instanceof PostInsertIdentifierGenerator ) {
							if ( identifierGenerator instanceof IdentityGenerator ) {
								sender.send( new Identifier192869363Event() );
							}
							else {
								sender.send( new Identifier4313379358Event() );
							}
						}
						else if ( identifierGenerator instanceof SequenceStyleGenerator ) {
							if ( ! dialect.getSequenceSupport().supportsSequences() ) {
								sender.send( new Identifier6334053691Event() );
							}
							final Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
							scanEntitySequenceBasedIdentifier(
								identifierOptimizer,
								scannerContext
							);
						}
						else if ( identifierGenerator instanceof TableGenerator ) {
							sender.send( new Identifier6334053691Event() );
							final Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
							scanEntitySequenceBasedIdentifier(
									identifierOptimizer,
									scannerContext
							);
						}
						final EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
						// propertyAccess is read from the identifier mapping by field name. When
						// it comes back null the primitive check is skipped, so no event is sent.
						final PropertyAccess propertyAccess = (PropertyAccess) ReflectionUtils.getFieldValueOrNull( entityIdentifierMapping,"propertyAccess" );
						if ( propertyAccess != null ) {
							final Type identifierType = propertyAccess.getGetter().getReturnType();
							// getReturnType may be a ParameterizedType, and only a plain Class can
							// be primitive. A long id matches; a Long id does not.
							if ( identifierType instanceof Class ) {
								final Class identifierClass = (Class) identifierType;
								if ( identifierClass.isPrimitive() ) {
									sender.send( new Identifier3384873548Event() );
								}
							}
						}
					}
				}
		);
	}

	/**
	 * Handles composite identifiers in two steps. First, each generation plan found by reflection
	 * that has both a generator and an injector is scanned like a basic identifier, with the
	 * injector's method name standing in for the property name. Second, when the identifier
	 * property is a ComponentType, every attribute of the id's non-aggregated or embedded mapping
	 * is tested for a primitive Java type.
	 */
	private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
		executor.execute(
				new Action()  {
					@Override
					public void execute() {
						final EntityMetamodel entityMetamodel = scannerContext.entityPersister.getEntityMetamodel();
						final List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
								(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
										ReflectionUtils.getFieldValueOrNull( identifierGenerator, "generationPlans" );
						// The plans are read from the private generationPlans field, so a null
						// result skips the per-part generator checks but leaves the primitive
						// checks below in place.
						if ( generationPlans != null ) {
							for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
								final Generator generator = (Generator) ReflectionUtils.getFieldValueOrNull( generationPlan, "generator" );
								final Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull( generationPlan, "injector" );
								if ( generator != null && injector != null ) {
									scanBasicIdentifierGenerator(
											generator,
											injector.getMethodName(),
											scannerContext
									);
								}
							}
						}
						// componentType stays null when there is no identifier property or its
						// type is not a component, and the attribute loops below are then skipped.
						ComponentType componentType = null;
						final IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
						if ( identifierProperty != null && identifierProperty.getType() instanceof ComponentType ) {
							componentType = (ComponentType) identifierProperty.getType();
						}
						if ( componentType != null ) {
							final EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
							if ( entityIdentifierMapping instanceof NonAggregatedIdentifierMapping ) {
								final NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping = (NonAggregatedIdentifierMapping) entityIdentifierMapping;
								final NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper = nonAggregatedIdentifierMapping.getIdentifierValueMapper();
								// One event per primitive attribute: an id with int a, long b and
								// String c sends Identifier3384873548Event twice.
								identifierValueMapper.forEachAttribute(
										( i, attributeMappingObject ) -> {
											// The cast assumes every attribute of the identifier
											// value mapper is singular.
											final SingularAttributeMapping singularAttributeMapping = (SingularAttributeMapping) attributeMappingObject;
											final Type identifierType = singularAttributeMapping.getPropertyAccess().getGetter().getReturnType();
											if ( identifierType instanceof Class ) {
												final Class identifierClass = (Class) identifierType;
												if ( identifierClass.isPrimitive() ) {
													sender.send( new Identifier3384873548Event() );
												}
											}
										}
								);
							}
							else if ( entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl ) {
								final EmbeddedIdentifierMappingImpl embeddedIdentifierMapping = (EmbeddedIdentifierMappingImpl) entityIdentifierMapping;
								final EmbeddableMappingType embeddableMappingType = embeddedIdentifierMapping.getEmbeddableTypeDescriptor();
								embeddableMappingType.forEachAttributeMapping(
										attributeMapping -> {
											final Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();
											final Type identifierType = compositeIdentifierGetter.getReturnType();
											if ( identifierType instanceof Class ) {
												final Class identifierClass = (Class) identifierType;
												if ( identifierClass.isPrimitive() ) {
													sender.send( new Identifier3384873548Event() );
												}
											}
										}
								);
							}
						}
					}
				}
		);
	}

	/**
	 * Sends Identifier3639790215Event when the sequence or table generator uses a HiLoOptimizer or
	 * a LegacyHiLoAlgorithmOptimizer. Any other optimizer, or null, sends nothing.
	 */
	private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if ( identifierOptimizer instanceof HiLoOptimizer ||
							identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer ) {
						sender.send( new Identifier3639790215Event() );
					}
				}
			}
		);
	}

	/**
	 * Routes each attribute to the check for its kind. Attributes that are none of the three
	 * listed classes get no check.
	 */
	private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(
			new Action()  {
				@Override
				public void execute() {
					if ( entityAttribute instanceof EntityBasedAssociationAttribute ) {
						scanEntityBasedAssociationAttribute(
							(EntityBasedAssociationAttribute) entityAttribute,
							scannerContext
						);
					}
					else if ( entityAttribute instanceof EntityBasedBasicAttribute ) {
						scanEntityBasedBasicAttribute(
							(EntityBasedBasicAttribute) entityAttribute,
							scannerContext
						);
					}
					else if ( entityAttribute instanceof VersionProperty ) {
						scanVersionProperty(
							(VersionProperty) entityAttribute,
							scannerContext
						);
					}
				}
			}
		);
	}

	/**
	 * Two independent tests on basic attributes: an enum whose JDBC type code is Types.VARCHAR
	 * sends Basic2998504652Event, and a LOB-like type that is not lazy sends Basic7290321656Event.
	 * One attribute can trigger both.
	 */
	private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					final org.hibernate.type.Type attributeType = entityAttribute.getType();
					if ( attributeType instanceof BasicType ) {
						final BasicType basicType = (BasicType) attributeType;
						// The test uses the JDBC code, not the Java type alone: an enum stored as
						// VARCHAR (code 12) matches, while an enum stored as an integer does not.
						if ( Enum.class.isAssignableFrom( basicType.getJavaType() ) &&
								basicType.getJdbcMapping().getJdbcType().getJdbcTypeCode() == Types.VARCHAR ) {
							sender.send( new Basic2998504652Event() );
						}
						// Only eagerly loaded LOB-like attributes count; marking the attribute
						// lazy avoids the event.
						if ( isLobType( attributeType ) && ! entityAttribute.isLazy() ) {
							entityAttribute.isUpdateable();
							scannerContext.entityMetamodel.isDynamicUpdate();
							sender.send( new Basic7290321656Event() );
						}
					}
				}
			}
		);
	}

	/**
	 * Sends Association9379158467Event once per entity when the dialect is SQLServerDialect or a
	 * subclass, the entity has at least one counted many-to-one or one-to-one-without-MapsId link,
	 * and dynamic update is off. The counts are filled by scanEntityBasedAssociationAttribute
	 * during the attribute loop in scan.
	 */
	private void postScanEntity(final ScannerContext scannerContext) {
		// isAssignableFrom is applied to the dialect's runtime class, so subclasses of
		// SQLServerDialect also match.
		if ( SQLServerDialect.class.isAssignableFrom( dialect.getClass() ) &&
				scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
				! scannerContext.entityMetamodel.isDynamicUpdate() ) {
			sender.send( new Association9379158467Event() );
		}
	}

	/**
	 * Treats blob, clob, nclob, varbinary and long nvarchar JDBC descriptors as LOB-like. Only
	 * AbstractStandardBasicType instances are inspected; any other type returns false.
	 */
	private boolean isLobType(final org.hibernate.type.Type attributeType) {
		if ( attributeType instanceof AbstractStandardBasicType ) {
			final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			final JdbcType jdbcType = standardBasicType.getJdbcType();
			if (jdbcType instanceof BlobJdbcType
					|| jdbcType instanceof ClobJdbcType
					|| jdbcType instanceof NClobJdbcType
					|| jdbcType instanceof VarbinaryJdbcType
					|| jdbcType instanceof LongNVarcharJdbcType
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs four groups of association checks in order: eager fetching, batch and subselect
	 * fetching, to-one classification (which also feeds the AssociationInfo counters), and, for
	 * collections, checks on extra-lazy loading, element collections, one-to-many, many-to-many
	 * and null defaults.
	 */
	private void scanEntityBasedAssociationAttribute(
		final EntityBasedAssociationAttribute entityAttribute,
		final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// FetchMode.JOIN alone marks the attribute eager. Otherwise, to-one
					// associations are examined further below.
					boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
					final AssociationType associationType = entityAttribute.getType();
					if ( ! eagerFetching ) {
						//
						// EntityType handles to-one associations with a persister for the associated entity.
						//
						if ( associationType instanceof EntityType ) {
							final EntityType entityType = (EntityType) associationType;
							// For to-one associations the private eager field of the EntityType is
							// read by name and replaces the initial false.
							eagerFetching = (Boolean) ReflectionUtils.getFieldValue( entityType, "eager");
							final Joinable joinable = entityType.getAssociatedJoinable( scannerContext.entityPersister.getFactory() );
							if ( joinable instanceof EntityPersister ) {
								final EntityPersister joinableEntityPersister = (EntityPersister) joinable;
								// A target entity whose metamodel is not lazy makes the
								// association eager even when its own eager flag is false.
								if ( ! joinableEntityPersister.getEntityMetamodel().isLazy() ) {
									eagerFetching = true;
								}
							}
						}
					}
					if ( eagerFetching ) {
						sender.send( new EagerFetchingEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
						) );
					}

					// usesBatchFetch and usesSubSelectFetch return true only for collections, so
					// to-one attributes never send these two events.
					if ( usesBatchFetch( entityAttribute, scannerContext ) ) {
						sender.send( new Fetching3589409627Event() );
					}
					if ( usesSubSelectFetch( entityAttribute, scannerContext ) ) {
						sender.send( new Fetching2932477991Event() );
					}
					// Collection attributes classify as NOT_AVAILABLE, so they skip every to-one
					// branch and reach the collection branch below.
					final ToOneAssociationType toOneAssociationType = getToOneAssociationType( entityAttribute );
					if ( ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType ) {
						sender.send(
								new OneToOneWithoutMapsIdEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
						// Counted for postScanEntity alongside many-to-one links; one-to-one links
						// with MapsId are not counted.
						scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
					}
					else if ( ToOneAssociationType.MANY_TO_ONE == toOneAssociationType ) {
						scannerContext.associationInfo.manyToOneCount++;
					}
					else if ( ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType ) {
						// The parent (non-owning) side of a one-to-one sends
						// Association934543432Event when the link is nullable or does not
						// reference the primary key, but only when the entity is not
						// bytecode-instrumented.
						if ( associationType instanceof OneToOneType ) {
							final OneToOneType oneToOneType = (OneToOneType) associationType;
							final boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
							if (
									( oneToOneType.isNullable() || ! oneToOneType.isReferenceToPrimaryKey() ) &&
							        ! enhancedForLazyLoading
								) {
								sender.send( new Association934543432Event() );
							}
						}

					}
					else if ( entityAttribute.getType().isCollectionType() ) {
						final CollectionType collectionType = (CollectionType) entityAttribute.getType();
						// The collection persister is looked up by role, a key that names the
						// owning entity and the attribute.
						final CollectionPersister collectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels()
							.getMappingMetamodel()
							.getCollectionDescriptor( collectionType.getRole() );
						if ( collectionPersister.isExtraLazy() ) {
							sender.send( new Fetching6280375706Event() );
						}
						// Element collections send ElementCollectionEvent every time, plus a
						// second event when their type is list-like or an array. Sets and maps get
						// only the general one.
						if ( isElementCollection( collectionPersister ) ) {
							if ( isList( collectionPersister ) ) {
								sender.send( new Association3269507280Event() );
							}
							else if ( isArray( collectionPersister ) ) {
								sender.send( new Association410542408Event() );
							}
							sender.send(
									new ElementCollectionEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
						else {
							// Entity collections are recognised by a ManyToOneType element. They
							// split three ways: unidirectional one-to-many with a join column,
							// many-to-many, and other mutable collections.
							if ( collectionPersister.getElementType() instanceof ManyToOneType ) {
								if ( isUnidirectionalOneToManyWithJoinColumn( collectionPersister ) ) {
									sender.send(
											new UnidirectionalOneToManyEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}
								else if ( collectionPersister.isManyToMany() ) {
									final ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
											entityAttribute,
											collectionPersister,
											scannerContext
									);
									if ( manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY ) {
										// A BagType attribute sends Association3890524098Event;
										// sets and lists do not.
										if ( entityAttribute.getType() instanceof BagType ) {
											sender.send( new Association3890524098Event() );
										}
										// Sends ManyToManyCascadeRemoveEvent when the cascade
										// style includes delete.
										if ( entityAttribute.getCascadeStyle().doCascade( CascadingActions.DELETE ) ) {
											sender.send(
													new ManyToManyCascadeRemoveEvent(
															scannerContext.entityClass,
															entityAttribute.getName()
													)
											);
										}
										// For the inverse side of a mutable many-to-many, add and
										// remove helpers are sought first on the element class for
										// the owner type, then on the owner class for the element
										// type. The event is sent only when neither class has
										// both: if Tag lacks addPost but Post has addTag and
										// removeTag, nothing is sent.
										if ( collectionPersister.isInverse() && collectionPersister.isMutable() ) {
											final Class parentEntityClass = scannerContext.entityClass;
											final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
											BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
													childEntityClass,
													parentEntityClass
											);
											if ( ! bidirectionalSynchronizationMethodStatus.isValid() ) {
												bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
														parentEntityClass,
														childEntityClass
												);
												if ( ! bidirectionalSynchronizationMethodStatus.isValid() ) {
													sender.send( new Association2903539434Event() );
												}
											}
										}
									}
									else if ( manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY ) {
										sender.send( new Association8154031573Event() );
									}
								}
								else if ( collectionPersister.isMutable() ) {
									final Class parentEntityClass = scannerContext.entityClass;
									final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
											parentEntityClass,
											childEntityClass
									);
									if ( ! bidirectionalSynchronizationMethodStatus.isValid() ) {
										sender.send( new Association2903539434Event() );
									}
								}
							}
						}

						// Applies to every collection attribute, whether it holds elements or
						// entities.
						if ( isCollectionNullByDefault( entityAttribute, scannerContext ) ) {
							sender.send( new Association6905363521Event() );
						}

					}
				}
			}
		);
	}

	/**
	 * Sends one of three events for a version attribute according to its JDBC type code:
	 * TIMESTAMP, INTEGER or BIGINT. Any other code, or a type that is not an
	 * AbstractStandardBasicType, sends nothing.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					final org.hibernate.type.Type versionType = versionProperty.getType();
					if ( versionType instanceof AbstractStandardBasicType ) {
						final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
						final JdbcType jdbcType = standardBasicType.getJdbcType();
						final int sqlType = jdbcType.getJdbcTypeCode();
						if ( Types.TIMESTAMP == sqlType ) {
							sender.send( new Basic3255393660Event() );
						}
						else if ( Types.INTEGER == sqlType ) {
							sender.send( new Basic9843724820Event() );
						}
						else if ( Types.BIGINT == sqlType ) {
							sender.send( new Basic8944815987Event() );
						}
					}
				}
			}
		);
	}

	/**
	 * Any element type other than an entity type counts, so collections of basic values and of
	 * embeddables both qualify.
	 */
	private boolean isElementCollection(final CollectionPersister collectionPersister) {
		return ! ( collectionPersister.getElementType() instanceof EntityType );
	}

	/**
	 * Bags, lists and id-bags are all treated as list-like.
	 */
	private boolean isList(final CollectionPersister collectionPersister) {
		final CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof BagType ||
		       collectionType instanceof ListType    ||
		       collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(final CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * Classifies a to-one attribute. A logical one-to-one mapped as ManyToOneType is WITH_MAPS_ID
	 * when the owning entity's identifier generator comes from the PropertyBinder class family and
	 * either the key references the primary key or the generator's property name equals this
	 * property's name; otherwise it is WITHOUT_MAPS_ID. A plain ManyToOneType is MANY_TO_ONE, and
	 * a OneToOneType whose foreign key points TO_PARENT is PARENT_SIDE_ONE_TO_ONE. Everything
	 * else, including collections, is NOT_AVAILABLE.
	 */
	private ToOneAssociationType getToOneAssociationType(final EntityBasedAssociationAttribute entityAttribute) {
		final AssociationType associationType = entityAttribute.getType();
		if ( associationType instanceof ManyToOneType ) {
			final ManyToOneType manyToOneType = (ManyToOneType) associationType;
			if ( manyToOneType.isLogicalOneToOne() ) {
				final Generator identifierGenerator = entityAttribute.getSource().getGenerator();
				if ( identifierGenerator.getClass().getName().startsWith(
						"org.hibernate.boot.model.internal.PropertyBinder"
				) ) {
					// The property name is read from the generator's val$propertyName field by
					// name, and a null result simply fails the name comparison.
					final String propertyName = (String) ReflectionUtils.getFieldValueOrNull(
							identifierGenerator,
							"val$propertyName"
					);
					// With a generator property name of "post", a one-to-one property named "post"
					// returns WITH_MAPS_ID. A property named "author" returns WITH_MAPS_ID only if
					// its key references the primary key.
					if ( manyToOneType.isReferenceToPrimaryKey() ||
							( propertyName != null && propertyName.equals( manyToOneType.getPropertyName() ) ) ) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
				return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
			}
			return ToOneAssociationType.MANY_TO_ONE;
		}
		else if ( associationType instanceof OneToOneType ) {
			final OneToOneType oneToOneType = (OneToOneType) associationType;
			if (oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}
		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * True for an owning (non-inverse) one-to-many with no mappedBy property, whether that value
	 * is null or empty.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(final CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() &&
		       ! collectionPersister.isInverse() &&
		       StringUtils.isNullOrEmpty(
	               collectionPersister.getMappedByProperty()
		       );
	}

	/**
	 * True only for a collection whose persister has a batch size above zero; a batch size of 16
	 * returns true, and 0 returns false.
	 */
	private boolean usesBatchFetch(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		final AssociationType associationType = entityAttribute.getType();
		if ( associationType.isCollectionType() ) {
			final Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
			if ( joinable instanceof AbstractCollectionPersister ) {
				final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if ( collectionPersister.getBatchSize() > 0 ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only for a collection whose persister is loaded by subselect.
	 */
	private boolean usesSubSelectFetch(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		final AssociationType associationType = entityAttribute.getType();
		if ( associationType.isCollectionType() ) {
			final Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
			if ( joinable instanceof AbstractCollectionPersister ) {
				final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if ( collectionPersister.isSubselectLoadable() ) {
					return true;
				}
			}
		}
		return false;
	}

	private ManyToManyAssociationType getManyToManyAssociationType(
			final EntityBasedAssociationAttribute entityAttribute,
			final CollectionPersister collectionPersister,
			final ScannerContext scannerContext
	) {
		final EntityPersister otherSideEntityPersister = ( (BasicCollectionPersister) collectionPersister ).getElementPersister();
		final EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
		for ( NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties() ) {
			if ( otherSideAttribute.getType().isCollectionType() ) {
				final CollectionType otherSideAttributeCollectionType = (CollectionType) otherSideAttribute.getType();
				final CollectionPersister otherSideCollectionPersister = scannerContext.sessionFactory
					.getRuntimeMetamodels()
					.getMappingMetamodel()
					.getCollectionDescriptor(otherSideAttributeCollectionType.getRole() );
				// Matching is by attribute name only, so a mappedBy of "tags" on the other side
				// matches any attribute named tags here.
				if ( entityAttribute.getName().equals( otherSideCollectionPersister.getMappedByProperty() ) ) {
					final Object joinable = entityAttribute.getType().getAssociatedJoinable( scannerContext.sessionFactory );
					// The cast assumes every collection attribute on the other side is an
					// EntityBasedAssociationAttribute.
					final Object otherJoinable = ( (EntityBasedAssociationAttribute) otherSideAttribute ).getType().getAssociatedJoinable( scannerContext.sessionFactory );
					if ( joinable instanceof CollectionPersister && otherJoinable instanceof CollectionPersister ) {
						final CollectionPersister joinableCollectionPersister = (CollectionPersister) joinable;
						final CollectionPersister otherJoinableCollectionPersister = (CollectionPersister) otherJoinable;
						final String tableName = joinableCollectionPersister.getTableName();
						final String otherSideTableName = otherJoinableCollectionPersister.getTableName();
						if ( tableName.equals( otherSideTableName ) ) {
							return ManyToManyAssociationType.MANY_TO_MANY;
						}
					}
				}
			}
		}
		// The annotation lookup works for both field access (Field) and property access (getter
		// Method).
		final Member entityAttributeMember = getEntityAttributeMember( entityAttribute );
		if ( entityAttributeMember instanceof Field ) {
			final Field entityAttributeField = (Field) entityAttributeMember;
			if ( entityAttributeField.getAnnotation( OneToMany.class ) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			if ( entityAttributeField.getAnnotation( ManyToMany.class ) != null ) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		else if ( entityAttributeMember instanceof Method ) {
			final Method entityAttributeMethod = (Method) entityAttributeMember;
			if ( entityAttributeMethod.getAnnotation( OneToMany.class ) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			if ( entityAttributeMethod.getAnnotation( ManyToMany.class ) != null ) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * Finds the Java member behind an attribute through the representation strategy's
	 * propertyAccessMap, which is read by field name and keyed by attribute name. Returns null
	 * when that map cannot be read.
	 */
	private Member getEntityAttributeMember(final EntityBasedAssociationAttribute entityAttribute) {
		final EntityPersister entityPersister = entityAttribute.getSource();
		final EntityRepresentationStrategy entityRepresentationStrategy = entityPersister.getRepresentationStrategy();
		final Map propertyAccessMap = (Map) ReflectionUtils.getFieldValueOrNull( entityRepresentationStrategy, "propertyAccessMap" );
		if ( propertyAccessMap != null ) {
			final PropertyAccess propertyAccess = (PropertyAccess) propertyAccessMap.get( entityAttribute.getName() );
			return propertyAccess.getGetter().getMember();
		}
		return null;
	}

	/**
	 * Each flag is true when ReflectionUtils finds no method on thisEntityClass starting with the
	 * given prefix for thatEntityClass, so an empty result means the helper is missing.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(final Class thisEntityClass, final Class thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix( thisEntityClass, "add", thatEntityClass ).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix( thisEntityClass, "remove", thatEntityClass ).isEmpty()
		);
	}

	/**
	 * Detects collection fields that are still null after default construction. A field declared
	 * as List<Comment> comments with no initializer returns true, while one initialised to new
	 * ArrayList<>() returns false. It returns false when there is no sample instance, when the
	 * entity is enhanced for lazy loading, or when no field with the attribute's name is found.
	 */
	private boolean isCollectionNullByDefault(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		final Object entity = scannerContext.entity;
		if ( entity != null ) {
			final boolean enhancedForLazyLoading = scannerContext.entityPersister.getBytecodeEnhancementMetadata().isEnhancedForLazyLoading();
			if ( ! enhancedForLazyLoading ) {
				final Field attributeField = ReflectionUtils.getFieldOrNull( scannerContext.entityClass, entityAttribute.getName() );
				if ( attributeField != null ) {
					final Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull( entity, attributeField );
					if ( attributeDefaultValue == null ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Result of getManyToManyAssociationType for a collection backed by a many-to-many table.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Records, for one pair of entity classes, whether the add helper and the remove helper were
	 * found.
	 */
	private static final class BidirectionalSynchronizationMethodStatus {

		private final boolean addMethodMissing;
		private final boolean removeMethodMissing;

		BidirectionalSynchronizationMethodStatus(final boolean addMethodMissing, final boolean removeMethodMissing) {
			this.addMethodMissing = addMethodMissing;
			this.removeMethodMissing = removeMethodMissing;
		}

		boolean isAddMethodMissing() {
			return addMethodMissing;
		}

		boolean isRemoveMethodMissing() {
			return removeMethodMissing;
		}

		/**
		 * Valid only when both helpers exist; a class with addTag but no removeTag is invalid.
		 */
		boolean isValid() {
			return ! addMethodMissing && ! removeMethodMissing;
		}
	}

	/**
	 * Result of getToOneAssociationType; only MANY_TO_ONE and ONE_TO_ONE_WITHOUT_MAPS_ID feed the
	 * AssociationInfo counters.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Per-entity state created once in scan and passed to every check for that entity, so each
	 * entity starts with fresh counters.
	 */
	private static final class ScannerContext {

		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		private final String entityName;
		/**
		 * Sample object used by isCollectionNullByDefault to read field defaults; a null value
		 * makes that check return false.
		 */
		private final Object entity;

		/**
		 * Written during attribute scans and read by postScanEntity. Because it is per-context,
		 * counts from one entity never affect another.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(final EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// Holds the root entity name, so every class in a hierarchy carries the same name
			// here.
			this.entityName = entityPersister.getRootEntityName();
			this.entity = ReflectionUtils.newInstanceOrNull( this.entityClass );
		}

		/**
		 * Builds a new EntityMetadata from the mapped class and the root entity name each time it
		 * is called.
		 */
		EntityMetadata getEntityMetadata() {
			return new EntityMetadata( entityClass, entityName );
		}

		/**
		 * Counters incremented from scanEntityBasedAssociationAttribute; both start at zero for
		 * every entity.
		 */
		static class AssociationInfo {
			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			/**
			 * True when either counter is positive: no many-to-one links but one one-to-one
			 * without MapsId still returns true.
			 */
			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}
}
