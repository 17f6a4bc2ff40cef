/*
 * Walks every entity descriptor in the session factory's mapping metamodel and sends mapping
 * events when Hibernate 6.2 metadata has certain shapes. For each entity it builds one
 * ScannerContext and runs the inheritance, cache and identifier checks. It then checks each
 * non-identifier attribute and finally calls postScanEntity, which reads association counters that
 * the attribute checks have filled in the shared context. Most checks are wrapped in an Action
 * handed to the inherited executor, and they report through the inherited sender. Several checks
 * read Hibernate internal fields by name through ReflectionUtils and skip their work when such a
 * read returns null.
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
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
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
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.ConvertedBasicType;
import org.hibernate.type.EntityType;
import org.hibernate.type.IdentifierBagType;
import org.hibernate.type.ListType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.descriptor.converter.internal.NamedEnumValueConverter;
import org.hibernate.type.descriptor.converter.spi.BasicValueConverter;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.LongNVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.NClobJdbcType;
import org.hibernate.type.descriptor.jdbc.VarbinaryJdbcType;

/**
 * Hibernate62MappingScanner - Entity scanner for Hibernate 6.2 specific properties
 *
 */
public final class Hibernate62MappingScanner extends AbstractHibernateScanner {

	/**
	 * Passes the configuration context up to the base scanner, which is where the executor,
	 * sender, dialect and getSessionFactory used throughout this class are declared.
	 */
	public Hibernate62MappingScanner(ConfigContext context) {
		super( context );
	}

	/**
	 * Scans entities one at a time in a fixed order: inheritance, cache, identifier, every
	 * non-identifier attribute, then postScanEntity. postScanEntity depends on counters filled in
	 * by the attribute checks, so it has to come last.
	 */
	@Override
	public final void scan() {
		executor.execute( new Action() {
			@Override
			public void execute() {
				// Every entity descriptor gets its own ScannerContext. Because of this, the
				// association counters and the sample entity instance never carry over from one
				// entity to the next.
				getSessionFactory().getMappingMetamodel().streamEntityDescriptors().forEach(
					entityPersister -> {
						// Creating the context also creates a fresh AssociationInfo with both
						// counters at zero, and tries to instantiate the mapped class for the
						// later null-default collection check.
						ScannerContext scannerContext = new ScannerContext( entityPersister );
						scanEntityInheritance( scannerContext );
						scanEntityCache( scannerContext );
						scanEntityIdentifier( scannerContext );
						// getProperties returns only the non-identifier attributes, which is why
						// the identifier was scanned separately just above.
						NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

						for ( NonIdentifierAttribute entityAttribute : entityAttributes ) {
							scanEntityAttribute( entityAttribute, scannerContext );
						}

						// Placed after the loop because it reads manyToOneCount and
						// oneToOneWithoutMapsIdCount, which scanEntityBasedAssociationAttribute
						// increments.
						postScanEntity( scannerContext );
					}
				);
			}
		} );
	}

	/**
	 * Checks inheritance in two cases only. A union-subclass persister that reports isMultiTable
	 * sends Inheritance4741729644Event. A single-table root entity whose discriminator maps to a
	 * string JDBC type sends Inheritance8595998791Event. Any other persister sends nothing.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;

				if ( entityPersister instanceof UnionSubclassEntityPersister ) {
					UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

					if ( unionSubclassEntityPersister.isMultiTable() ) {
						sender.send( new Inheritance4741729644Event() );
					}
				}
				else if ( entityPersister instanceof SingleTableEntityPersister ) {
					SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

					// Only the root of a single-table hierarchy passes this test. For a root
					// Payment with subclasses CardPayment and Transfer, all three persisters share
					// the root name Payment, but only Payment's own persister matches, so the
					// hierarchy reports once.
					if ( singleTableEntityPersister.getRootEntityName().equals( singleTableEntityPersister.getEntityName() ) ) {
						// A hierarchy may have no discriminator type. The null test comes first so
						// getJdbcType is never called on null.
						if ( singleTableEntityPersister.getDiscriminatorType() != null &&
							singleTableEntityPersister.getDiscriminatorType().getJdbcType().isString() ) {
							sender.send( new Inheritance8595998791Event() );
						}
					}
				}
			}
		} );
	}

	/**
	 * Sends Cache2675130729Event when the entity declares a natural identifier but has no
	 * natural-id cache. An entity with no natural identifier never matches.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;

				if ( entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache() ) {
					sender.send( new Cache2675130729Event() );
				}
			}
		} );
	}

	/**
	 * Picks the identifier path from the generator type. A CompositeNestedGeneratedValueGenerator
	 * goes to the composite scan, which runs the basic scan once per nested sub-generator. Every
	 * other generator, null included, goes straight to the basic scan. This method is not wrapped
	 * in an Action itself; its two delegates are.
	 */
	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		EntityPersister entityPersister = scannerContext.entityPersister;
		org.hibernate.generator.Generator identifierGenerator = entityPersister.getGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if ( identifierGenerator instanceof CompositeNestedGeneratedValueGenerator ) {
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
	 * Classifies one identifier generator, then checks whether the identifier's Java type is
	 * primitive. The primitive check runs whatever branch was taken above it, so an entity with an
	 * IdentityGenerator and a long id sends two events. The composite scan calls this same method
	 * again for each sub-generator.
	 */
	private void scanBasicIdentifierGenerator(final org.hibernate.generator.Generator identifierGenerator, String identifierPropertyName, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				// IdentityGenerator is tested inside the post-insert branch. It gets
				// Identifier192869363Event, and any other post-insert generator gets
				// Identifier4313379358Event instead.
				if ( identifierGenerator instanceof PostInsertIdentifierGenerator ) {
					if ( identifierGenerator instanceof IdentityGenerator ) {
						sender.send( new Identifier192869363Event() );
					}
					else {
						sender.send( new Identifier4313379358Event() );
					}
				}
				else if ( identifierGenerator instanceof SequenceStyleGenerator ) {
					// A SequenceStyleGenerator sends Identifier6334053691Event only when the
					// dialect reports no sequence support. The optimizer check below runs in
					// either case.
					if ( !dialect.getSequenceSupport().supportsSequences() ) {
						sender.send( new Identifier6334053691Event() );
					}

					Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier( identifierOptimizer, scannerContext );
				}
				else if ( identifierGenerator instanceof TableGenerator ) {
					// Unlike the sequence branch, a TableGenerator sends Identifier6334053691Event
					// unconditionally before its optimizer is checked.
					sender.send( new Identifier6334053691Event() );

					Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier( identifierOptimizer, scannerContext );
				}

				EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();


				// The identifier mapping's property access is read from an internal field named
				// propertyAccess. If that read returns null, for example when the mapping class
				// has no such field, the primitive check is skipped.
				PropertyAccess propertyAccess = (PropertyAccess) ReflectionUtils.getFieldValueOrNull(
					entityIdentifierMapping,
					"propertyAccess"
				);

				if ( propertyAccess != null ) {
					// getReturnType yields a java.lang.reflect.Type, so only plain Class values
					// are tested. For an id declared as long, long.class.isPrimitive() is true and
					// the event is sent; for Long it is false and nothing is sent.
					java.lang.reflect.Type identifierType = propertyAccess.getGetter().getReturnType();
					if ( identifierType instanceof Class<?>) {
						Class<?> identifierClass = (Class<?>) identifierType;

						if ( identifierClass.isPrimitive() ) {
							sender.send( new Identifier3384873548Event() );
						}
					}
				}
			}
		} );
	}

	/**
	 * Handles composite identifiers in two passes. First, each generation plan read from the
	 * generator's internals is run through the basic generator scan. Second, each attribute of the
	 * composite identifier is checked for a primitive Java type, and one event is sent per
	 * primitive attribute.
	 */
	private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				// generationPlans is an internal field read by name. A null result skips the first
				// pass, but the primitive-attribute pass below still runs.
				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
					identifierGenerator,
					"generationPlans"
				);

				if ( generationPlans != null ) {
					for ( CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans ) {
						IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
							generationPlan,
							"subgenerator"
						);

						Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
							generationPlan,
							"injector"
						);

						// A plan is scanned only when both its sub-generator and its injector were
						// readable. The injector's method name is passed in the property-name
						// slot.
						if ( subGenerator != null && injector != null ) {
							scanBasicIdentifierGenerator(
								subGenerator,
								injector.getMethodName(),
								scannerContext
							);
						}
					}
				}

				ComponentType componentType = null;
				IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

				// The attribute pass requires the identifier property's type to be a
				// ComponentType. Any other identifier type leaves componentType null and the pass
				// is skipped.
				if ( identifierProperty != null && identifierProperty.getType() instanceof ComponentType ) {
					componentType = (ComponentType) identifierProperty.getType();
				}

				if ( componentType != null ) {
					//EmbeddedComponentType, e.g. @IdClass, @EmbeddedId, etc.

					EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();

					// There are two composite shapes. A non-aggregated identifier is walked
					// through its identifier value mapper, and an embedded identifier through its
					// embeddable descriptor. For an id class holding int a and long b, each shape
					// sends Identifier3384873548Event twice, once per primitive attribute.
					if ( entityIdentifierMapping instanceof NonAggregatedIdentifierMapping ) {
						NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping = (NonAggregatedIdentifierMapping) entityIdentifierMapping;
						NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper = nonAggregatedIdentifierMapping.getIdentifierValueMapper();
						identifierValueMapper.forEachAttribute( (index, attributeMapping) -> {
							// Each attribute the mapper visits is cast to SingularAttributeMapping
							// to reach its property access and getter return type.
							SingularAttributeMapping singularAttributeMapping = (SingularAttributeMapping) attributeMapping;
							java.lang.reflect.Type identifierType = singularAttributeMapping.getPropertyAccess().getGetter().getReturnType();
							if ( identifierType instanceof Class<?>) {
								Class<?> identifierClass = (Class<?>) identifierType;
								if ( identifierClass.isPrimitive() ) {
									sender.send( new Identifier3384873548Event() );
								}
							}

						} );
					}
					else if ( entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl ) {
						EmbeddedIdentifierMappingImpl embeddedIdentifierMapping = (EmbeddedIdentifierMappingImpl) entityIdentifierMapping;

						EmbeddableMappingType embeddableMappingType = embeddedIdentifierMapping.getEmbeddableTypeDescriptor();

						// Applies the same Class and isPrimitive test as the non-aggregated
						// branch, but reads the getter from the embeddable's attribute mappings.
						embeddableMappingType.forEachAttributeMapping( attributeMapping -> {
							Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();
							java.lang.reflect.Type identifierType = compositeIdentifierGetter.getReturnType();
							if ( identifierType instanceof Class<?>) {
								Class<?> identifierClass = (Class<?>) identifierType;
								if ( identifierClass.isPrimitive() ) {
									sender.send( new Identifier3384873548Event() );
								}
							}
						} );
					}
				}
			}
		} );
	}

	/**
	 * Sends Identifier3639790215Event when the optimizer is HiLoOptimizer or
	 * LegacyHiLoAlgorithmOptimizer. Any other optimizer sends nothing, and so does a null
	 * optimizer, because instanceof is false for null.
	 */
	private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				if ( identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer ) {
					sender.send( new Identifier3639790215Event() );
				}
			}
		} );
	}

	/**
	 * Sends each attribute to the association, basic or version check according to its runtime
	 * type, tested in that order. An attribute that matches none of the three is ignored.
	 */
	private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				if ( entityAttribute instanceof EntityBasedAssociationAttribute ) {
					scanEntityBasedAssociationAttribute( (EntityBasedAssociationAttribute) entityAttribute, scannerContext );
				}
				else if ( entityAttribute instanceof EntityBasedBasicAttribute ) {
					scanEntityBasedBasicAttribute( (EntityBasedBasicAttribute) entityAttribute, scannerContext );
				}
				else if ( entityAttribute instanceof VersionProperty ) {
					scanVersionProperty( (VersionProperty) entityAttribute, scannerContext );
				}
			}
		} );
	}

	/**
	 * A converted basic type with a NamedEnumValueConverter whose JDBC code equals
	 * java.sql.Types.VARCHAR sends Basic2998504652Event. Because of the else-if, a converted type
	 * never reaches the LOB test. A LOB-like type that is not lazy sends Basic7290321656Event.
	 */
	private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				org.hibernate.type.Type attributeType = entityAttribute.getType();

				if ( attributeType instanceof ConvertedBasicType ) {
					BasicValueConverter<?, ?> basicValueConverter = ( (ConvertedBasicType<?>) attributeType ).getValueConverter();
					if ( basicValueConverter instanceof NamedEnumValueConverter ) {
						NamedEnumValueConverter enumValueConverter = (NamedEnumValueConverter) basicValueConverter;
						// The code is compared exactly with Types.VARCHAR, so a named enum stored
						// under any other code, such as NVARCHAR, does not match.
						int sqlType = enumValueConverter.getJdbcTypeCode();
						if ( Types.VARCHAR == sqlType ) {
							sender.send( new Basic2998504652Event() );
						}
					}
				}
				else if ( isLobType( attributeType ) ) {
					if ( !entityAttribute.isLazy() ) {
						entityAttribute.isUpdateable();
						scannerContext.entityMetamodel.isDynamicUpdate();
						sender.send( new Basic7290321656Event() );
					}
				}
			}
		} );
	}

	/**
	 * Only dialects whose class is SQLServerDialect or a subclass of it are considered here. For
	 * example, an entity with one many-to-one, a SQLServerDialect subclass and dynamic update off
	 * gets Association9379158467Event. With dynamic update on, or with no counted to-one
	 * associations, nothing is sent.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		if ( SQLServerDialect.class.isAssignableFrom( dialect.getClass() ) ) {
			if ( scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() ) {
				EntityMetamodel entityMetamodel = scannerContext.entityMetamodel;
				if ( !entityMetamodel.isDynamicUpdate() ) {
					sender.send( new Association9379158467Event() );
				}
			}
		}
	}

	/**
	 * Returns true only for an AbstractStandardBasicType whose JDBC type is one of the five listed
	 * classes. VARBINARY and LONGNVARCHAR count as LOB-like here alongside BLOB, CLOB and NCLOB.
	 * Any other type returns false.
	 */
	private boolean isLobType(org.hibernate.type.Type attributeType) {
		if ( attributeType instanceof AbstractStandardBasicType ) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			JdbcType jdbcType = standardBasicType.getJdbcType();

			if ( jdbcType instanceof BlobJdbcType ||
				jdbcType instanceof ClobJdbcType ||
				jdbcType instanceof NClobJdbcType ||
				jdbcType instanceof VarbinaryJdbcType ||
				jdbcType instanceof LongNVarcharJdbcType ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs the fetching checks first: eager, batch and subselect. Next it classifies the attribute
	 * as a to-one association. Only when the attribute falls into none of the handled to-one kinds
	 * does it run the collection checks, which look at the collection persister found by role.
	 */
	private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				// FetchMode.JOIN alone counts as eager. Only when it is not set are entity-valued
				// associations examined further.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				AssociationType associationType = entityAttribute.getType();

				if ( !eagerFetching ) {
					if ( associationType instanceof EntityType ) {
						EntityType entityType = (EntityType) associationType;
						// The attribute also counts as eager when the entity type reports eager,
						// or when the target entity's metamodel is not lazy. So a target entity
						// mapped as non-lazy makes its association eager even if the entity type
						// itself is not eager.
						eagerFetching = entityType.isEager( null );

						Joinable joinable = entityType.getAssociatedJoinable( scannerContext.entityPersister.getFactory() );
						if ( joinable instanceof EntityPersister ) {
							EntityPersister joinableEntityPersister = (EntityPersister) joinable;
							if ( !joinableEntityPersister.getEntityMetamodel().isLazy() ) {
								eagerFetching = true;
							}
						}
					}
				}

				if ( eagerFetching ) {
					sender.send( new EagerFetchingEvent( scannerContext.entityClass, entityAttribute.getName() ) );
				}

				// The batch and subselect checks are independent ifs, so one collection attribute
				// can send both events. Neither can match a non-collection type.
				if ( usesBatchFetch( entityAttribute, scannerContext ) ) {
					sender.send( new Fetching3589409627Event() );
				}

				if ( usesSubSelectFetch( entityAttribute, scannerContext ) ) {
					sender.send( new Fetching2932477991Event() );
				}

				ToOneAssociationType toOneAssociationType = getToOneAssociationType( entityAttribute );

				// A one-to-one without MapsId sends its own event and also increments a counter.
				// Many-to-one only increments its counter. postScanEntity reads both counters.
				if ( ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType ) {
					sender.send( new OneToOneWithoutMapsIdEvent( scannerContext.entityClass, entityAttribute.getName() ) );
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				}
				else if ( ToOneAssociationType.MANY_TO_ONE == toOneAssociationType ) {
					scannerContext.associationInfo.manyToOneCount++;
				}
				else if ( ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType ) {
					if ( associationType instanceof OneToOneType ) {
						OneToOneType oneToOneType = (OneToOneType) associationType;
						// A parent-side one-to-one is reported when it is nullable or does not
						// reference a primary key, and only when the owning persister is not
						// instrumented.
						boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();

						if ( ( oneToOneType.isNullable() || !oneToOneType.isReferenceToPrimaryKey() ) && !enhancedForLazyLoading ) {
							sender.send( new Association934543432Event() );
						}
					}
				}
				else if ( entityAttribute.getType().isCollectionType() ) {
					CollectionType collectionType = (CollectionType) entityAttribute.getType();
					// The collection persister is looked up by the collection role and then used
					// by all the collection checks below.
					CollectionPersister collectionPersister = scannerContext.sessionFactory
						.getRuntimeMetamodels()
						.getMappingMetamodel()
						.getCollectionDescriptor( collectionType.getRole() );

					if ( collectionPersister.isExtraLazy() ) {
						sender.send( new Fetching6280375706Event() );
					}

					// Any collection whose elements are not entities is handled here. Bag, list
					// and identifier-bag types send Association3269507280Event, and arrays send
					// Association410542408Event. ElementCollectionEvent is sent for every such
					// collection.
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
					else if ( collectionPersister.getElementType() instanceof ManyToOneType ) {
						// For collections of entities, a unidirectional one-to-many with a join
						// column is tested first. Next come join-table many-to-many persisters.
						// Remaining mutable collections get only the parent-side
						// synchronization-method check.
						if ( isUnidirectionalOneToManyWithJoinColumn( collectionPersister ) ) {
							sender.send( new UnidirectionalOneToManyEvent( scannerContext.entityClass, entityAttribute.getName() ) );
						}
						else if ( collectionPersister.isManyToMany() ) {
							// A join-table collection is classified by looking at the other side's
							// mapping or, failing that, at the attribute's annotations. Only
							// MANY_TO_MANY leads to the bag, cascade and synchronization checks.
							ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
								entityAttribute,
								collectionPersister,
								scannerContext
							);

							if ( manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY ) {
								if ( entityAttribute.getType() instanceof BagType ) {
									sender.send( new Association3890524098Event() );
								}

								// Sends ManyToManyCascadeRemoveEvent when the cascade style
								// cascades the DELETE action to the elements.
								if ( entityAttribute.getCascadeStyle().doCascade( CascadingActions.DELETE ) ) {
									sender.send(
										new ManyToManyCascadeRemoveEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
										)
									);
								}

								// For an inverse, mutable many-to-many, add and remove methods are
								// looked for on the child class first and then on the parent
								// class. Association2903539434Event is sent only when neither
								// class has both. If the child lacks them but the parent has both,
								// nothing is sent.
								if ( collectionPersister.isInverse() && collectionPersister.isMutable() ) {
									Class<?> parentEntityClass = scannerContext.entityClass;
									Class<?> childEntityClass = collectionPersister.getElementType().getReturnedClass();

									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
										childEntityClass,
										parentEntityClass
									);
									if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
										bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
											parentEntityClass,
											childEntityClass
										);

										if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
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
							// In this branch only the parent class is checked for add and remove
							// methods, with no fallback to the child. Missing either one sends
							// Association2903539434Event.
							Class<?> parentEntityClass = scannerContext.entityClass;
							Class<?> childEntityClass = collectionPersister.getElementType().getReturnedClass();

							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
								parentEntityClass,
								childEntityClass
							);

							if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
								sender.send( new Association2903539434Event() );
							}
						}
					}

					// Every collection attribute, whether of entities or of elements, ends with
					// the null-default check.
					if ( isCollectionNullByDefault( entityAttribute, scannerContext ) ) {
						sender.send( new Association6905363521Event() );
					}
				}
			}
		} );
	}

	/**
	 * Sends one event per JDBC code of the version column. TIMESTAMP, INTEGER and BIGINT each have
	 * their own event. Other codes, or a version type that is not an AbstractStandardBasicType,
	 * send nothing.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				org.hibernate.type.Type versionType = versionProperty.getType();

				if ( versionType instanceof AbstractStandardBasicType ) {
					AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
					JdbcType jdbcType = standardBasicType.getJdbcType();

					int sqlType = jdbcType.getJdbcTypeCode();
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
		} );
	}

	private boolean isElementCollection(CollectionPersister collectionPersister) {
		// Any collection whose element type is not an EntityType counts as an element collection,
		// so both basic and embeddable elements fall in this group.
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		// Bags and identifier bags are treated as list-like alongside ListType.
		return collectionType instanceof BagType ||
			collectionType instanceof ListType ||
			collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * Classifies a to-one attribute. For a ManyToOneType that is a logical one-to-one, a source
	 * entity whose identifier generator is not a ForeignGenerator gives
	 * ONE_TO_ONE_WITHOUT_MAPS_ID. A ForeignGenerator on the same property, or a primary-key
	 * reference, gives ONE_TO_ONE_WITH_MAPS_ID. A ForeignGenerator on another property with a
	 * non-primary-key reference falls through to MANY_TO_ONE. A OneToOneType with TO_PARENT
	 * direction gives PARENT_SIDE_ONE_TO_ONE, and anything else gives NOT_AVAILABLE.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();

		if ( associationType instanceof ManyToOneType ) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;

			if ( manyToOneType.isLogicalOneToOne() ) {
				org.hibernate.generator.Generator identifierGenerator = entityAttribute.getSource().getGenerator();
				if ( !( identifierGenerator instanceof ForeignGenerator ) ) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}

				ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
				String propertyName = foreignGenerator.getPropertyName();
				if ( propertyName.equals( manyToOneType.getPropertyName() ) || manyToOneType.isReferenceToPrimaryKey() ) {
					return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		}

		if ( associationType instanceof org.hibernate.type.OneToOneType ) {
			org.hibernate.type.OneToOneType oneToOneType = (org.hibernate.type.OneToOneType) associationType;

			if ( oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection()  == org.hibernate.type.ForeignKeyDirection.TO_PARENT ) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * The collection must be one-to-many and not inverse, and it must have no mappedBy property;
	 * both null and an empty string count as absent.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() &&
			!collectionPersister.isInverse() &&
			StringUtils.isNullOrEmpty( collectionPersister.getMappedByProperty() );
	}

	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();

		if ( associationType.isCollectionType() ) {
			Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
			if ( joinable instanceof AbstractCollectionPersister ) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				// Only a positive batch size counts, so zero or a negative value means no batch
				// fetch is reported.
				if ( collectionPersister.getBatchSize() > 0 ) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();

		if ( associationType.isCollectionType() ) {
			Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
			if ( joinable instanceof AbstractCollectionPersister ) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				// Unlike the batch check, this one relies only on the persister's
				// subselect-loadable flag.
				if ( collectionPersister.isSubselectLoadable() ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The two ways a join-table collection can be classified. UNIDIRECTIONAL_ONE_TO_MANY applies
	 * when a collection persisted as many-to-many is declared with the OneToMany annotation.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Possible results of getToOneAssociationType. NOT_AVAILABLE covers collections and any
	 * association that fits none of the to-one cases.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * First it searches the target entity for a collection whose mappedBy names this attribute and
	 * whose joinable table matches this one; a match means MANY_TO_MANY. If there is no match, it
	 * reads the JPA annotation on the attribute's field or getter, checking OneToMany before
	 * ManyToMany. When there is no member or no annotation, the result defaults to MANY_TO_MANY.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute,
																   CollectionPersister collectionPersister,
																   ScannerContext scannerContext) {
		BasicCollectionPersister basicCollectionPersister = (BasicCollectionPersister) collectionPersister;

		EntityPersister otherSideEntityPersister = (EntityPersister) basicCollectionPersister.getElementPersister();
		EntityMetamodel otherSideEntityMetamodel = (EntityMetamodel) otherSideEntityPersister.getEntityMetamodel();

		for ( NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties() ) {
			if ( otherSideAttribute.getType().isCollectionType() ) {
				CollectionType otherSideAttributeCollectionType = (CollectionType) otherSideAttribute.getType();
				CollectionPersister otherSideCollectionPersister = scannerContext.sessionFactory
					.getRuntimeMetamodels()
					.getMappingMetamodel()
					.getCollectionDescriptor( otherSideAttributeCollectionType.getRole() );

				if ( entityAttribute.getName().equals( otherSideCollectionPersister.getMappedByProperty() ) ) {
					// Both table names come from the collections' joinable persisters, so equal
					// names mean the two sides map the same table.
					String tableName = entityAttribute.getType().getAssociatedJoinable( scannerContext.sessionFactory ).getTableName();
					String otherSideTableName = ( (EntityBasedAssociationAttribute) otherSideAttribute ).getType().getAssociatedJoinable( scannerContext.sessionFactory ).getTableName();

					if ( tableName.equals( otherSideTableName ) ) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		//If we can't make a decision by looking at the other side, then we need to rely on annotations
		Member entityAttributeMember = getEntityAttributeMember( entityAttribute );

		// The member is a Field or a Method depending on how the property is accessed. A null
		// member matches neither test and falls to the default.
		if ( entityAttributeMember instanceof Field ) {
			Field entityAttributeField = (Field) entityAttributeMember;

			if ( entityAttributeField.getAnnotation( OneToMany.class ) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if ( entityAttributeField.getAnnotation( ManyToMany.class ) != null ) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		else if ( entityAttributeMember instanceof Method ) {
			Method entityAttributeMethod = (Method) entityAttributeMember;

			if ( entityAttributeMethod.getAnnotation( OneToMany.class ) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if ( entityAttributeMethod.getAnnotation( ManyToMany.class ) != null ) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * Finds the reflective member behind an attribute by reading the representation strategy's
	 * internal propertyAccessMap by name and looking up the attribute name in it. It returns null
	 * when the map cannot be read.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = entityAttribute.getSource();
		EntityRepresentationStrategy entityRepresentationStrategy = entityPersister.getRepresentationStrategy();

		Map propertyAccessMap = (Map) ReflectionUtils.getFieldValueOrNull( entityRepresentationStrategy, "propertyAccessMap" );

		if ( propertyAccessMap != null ) {
			PropertyAccess propertyAccess = (PropertyAccess) propertyAccessMap.get( entityAttribute.getName() );

			return propertyAccess.getGetter().getMember();
		}

		return null;
	}

	/**
	 * Holds the result of the add/remove method lookup for one class. isValid is true only when
	 * both kinds of method were found.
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
			return !addMethodMissing && !removeMethodMissing;
		}
	}

	/**
	 * A kind of method counts as missing when ReflectionUtils returns an empty list of methods on
	 * the first class that start with that prefix, matched against the second class.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class<?> thisEntityClass, Class<?> thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
			ReflectionUtils.getMethodsStartingWithPrefix(
				thisEntityClass,
				"add",
				thatEntityClass
			).isEmpty(),
			ReflectionUtils.getMethodsStartingWithPrefix(
				thisEntityClass,
				"remove",
				thatEntityClass
			).isEmpty()
		);
	}

	/**
	 * Returns true only when a sample instance exists, the entity is not enhanced for lazy
	 * loading, a field named like the attribute exists, and that field holds null on the fresh
	 * instance. For example, List<Comment> comments with no initializer gives true. A class that
	 * cannot be instantiated, or an attribute with no field of the same name, gives false.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;

		if ( entity != null ) {
			//If the entity property is initialized with an empty collection, we should not log an event.
			if ( !scannerContext.entityPersister.getBytecodeEnhancementMetadata().isEnhancedForLazyLoading() ) {
				Field attributeField = ReflectionUtils.getFieldOrNull( scannerContext.entityClass, entityAttribute.getName() );
				if ( attributeField != null ) {
					Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull( entity, attributeField );
					if ( attributeDefaultValue == null ) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Per-entity state shared by every check for one entity descriptor. All fields are derived
	 * from the persister when the context is created.
	 */
	private static final class ScannerContext {

		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class<?> entityClass;
		private final Object entity;

		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			// The entity metamodel is kept so the checks can reach the attribute list, the
			// identifier property and the dynamic-update flag without casting again.
			this.entityMetamodel = (EntityMetamodel) entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// A null result, when the class cannot be instantiated, turns off the null-default
			// collection check for this entity.
			this.entity = ReflectionUtils.newInstanceOrNull( entityClass );
		}

		/**
		 * Counts the many-to-one and one-to-one-without-MapsId associations of one entity. The
		 * association scan increments the counts and postScanEntity reads them.
		 */
		static class AssociationInfo {

			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				// A single association of either kind is enough to make this true.
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}
}
