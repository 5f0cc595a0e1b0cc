<?xml version="1.0" encoding="UTF-8"?>
<logicalAnnotation>
  <logical>
    <constraint target="item">
      <itemIdentifier><field path="@id"/></itemIdentifier>
      <!-- every item alive has an isbn that no other item holds -->
      <nonSeqKey name="isbnKey"><selector xpath="."/><field xpath="isbn"/></nonSeqKey>
      <!-- no two items ever share a title -->
      <nonSeqUnique name="titleUnique"><selector xpath="."/><field xpath="title"/></nonSeqUnique>
      <!-- skus are unique, and at most one item alive has none -->
      <uniqueNullRestricted name="skuUnique" nullCountMin="0" nullCountMax="1"><selector xpath="."/><field xpath="sku"/></uniqueNullRestricted>
      <!-- at most two prices an item in each year of 2010 and 2011 -->
      <nonSeqCardinality name="pricesPerYear" maxOccurs="2" evaluationWindow="365" slideSize="365">
        <selector xpath="."/><field xpath="price"/>
        <applicability begin="2010-01-01" end="2012-01-01"/>
      </nonSeqCardinality>
      <!-- a price never falls -->
      <transitionConstraint name="priceNeverFalls"><selector xpath="."/><field xpath="price"/><valueEvolution direction="LE"/></transitionConstraint>
      <!-- an item goes from draft to published to retired -->
      <transitionConstraint name="statusFlow">
        <selector xpath="."/><field xpath="status"/>
        <valuePair><old>draft</old><new>published</new></valuePair>
        <valuePair><old>published</old><new>retired</new></valuePair>
      </transitionConstraint>
      <!-- a related item is an item of the catalog -->
      <nonSeqKeyref name="relatedIsItem" conventionalConstraint="relatedRef"/>
    </constraint>
  </logical>
</logicalAnnotation>
