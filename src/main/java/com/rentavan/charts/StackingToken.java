package com.rentavan.charts;

import java.util.List;

/**
 * Defines how the series of a stack are stacked: overlapping each other or cumulatively.
 */
public abstract class StackingToken {

    /**
     * Returns a {@link StackingToken.OverlappingStackingToken}
     * @return a {@link StackingToken.OverlappingStackingToken}
     */
    public static StackingToken newOverlappingStackingToken() {
        return new OverlappingStackingToken();
    }

    /**
     * Returns a {@link StackingToken.CumulativeStackingToken}
     * @return a {@link StackingToken.CumulativeStackingToken}
     */
    public static StackingToken newCumulativeStackingToken() {
        return new CumulativeStackingToken();
    }
    
    /**
     * The private constructor closes the hierarchy: only the nested overlapping and cumulative
     * tokens can exist.
     */
    private StackingToken() {
        
    }
    
    /**
     * Determine the value for the stacked series being mapped.
     * 
     * @param series series being queried
     * @param stack stack being queried
     * @return the stacked value of the series.
     */
    abstract double getStackedValue(CartesianSeries<?> series, 
                                    List<CartesianSeries<?>> stack);
    
    /**
     * Extends the provided range by the range of the stack and returns it.
     * 
     * @param range input range to be extended by the stack
     * @param stack stack being queried
     * @param axis axis being queried
     * @return the extended range.
     */
    abstract NumberRange extendRangeByStack(NumberRange range,
                                            List<CartesianSeries<?>> stack,
                                            Axis<?, ?> axis);
    

    /**
     * Extends the provided range by the range of the stack's bounds and returns it.
     * 
     * @param range input range to be extended by the stack bounds
     * @param stack stack being queried
     * @param axis axis being queried
     * @return the extended range.
     */
    abstract NumberRange extendRangeByStackBounds(NumberRange range,
                                            List<CartesianSeries<?>> stack,
                                            Axis<?, ?> axis);

    /**
     * Returns whether the series is the first in the stack.
     * 
     * @param series series being queried
     * @param stack stack being queried
     * @return true if it is the first in the stack, false if not.
     */
    abstract boolean isFirstInStack(CartesianSeries<?> series, 
                                     List<CartesianSeries<?>> stack);

    /**
     * Applies this stacking to the stacking handlers of the elements of the stack.
     * @param barStack the stack to which the stacking is to be applied.
     */
    abstract void applyStack(List<CartesianSeries<?>> barStack);

    /**
     * This provides the error message for a series that cannot be stacked.
     * @param name name of the {@link CartesianSeries} to be added to the stack.
     */
    abstract String formatStackingError(String name);

    abstract boolean isStackable(CartesianSeries<?> series);

    static class OverlappingStackingToken extends StackingToken {

        private OverlappingStackingToken() {}

        @Override
        double getStackedValue(CartesianSeries<?> series, List<CartesianSeries<?>> stack) {
            // Each series supplies its own value, and the stack is ignored. A baseline takes
            // precedence, then bar/column series, then all others.
            return series.baseline != null ? StackValueAccessor.BASELINE.getValue(series)
                    : series instanceof BarColumnSeries ? StackValueAccessor.BAR_COLUMN.getValue(series)
                            : StackValueAccessor.OTHER.getValue(series);
        }

        @Override
        NumberRange extendRangeByStack(NumberRange range, List<CartesianSeries<?>> stack, Axis<?, ?> axis) {
            if(!stack.isEmpty()) {
                
                // An overlapping stack spans the union of every member's own data range.
                for (int i = 0, size = stack.size(); i < size; i++) {
                    range.extend(
                            stack.get(i).getDataRange(axis));
                }
            }
            
            return range;
        }
        
        @Override
        NumberRange extendRangeByStackBounds(NumberRange range, List<CartesianSeries<?>> stack, Axis<?, ?> axis) {
            if(!stack.isEmpty()) {
                
                for (int i = 0, size = stack.size(); i < size; i++) {
                    range.extend(
                            stack.get(i).getBoundsRange(axis));
                }
            }
            
            return range;
        }

        @Override
        boolean isFirstInStack(CartesianSeries<?> series, List<CartesianSeries<?>> stack) {
            // Nothing sits on top of anything else, so every series counts as first.
            return true;
        }

        @Override
        void applyStack(List<CartesianSeries<?>> barStack) {
            if(!barStack.isEmpty()) {
                
                for (int i = 0, size = barStack.size(); i < size; i++) {
                    // Clears each handler, so no cumulative stacking from an earlier token
                    // survives.
                    barStack.get(i).stackingHandler.clearStack();
                    
                }
            }
        }

        @Override
        String formatStackingError(String name) {
            return String.format("%s cannot be stacked overlapping.", name);
        }

        @Override
        boolean isStackable(CartesianSeries<?> series) {
            // Any series can overlap, so formatStackingError is never triggered by this token.
            return true;
        }

    }

    /**
     * {@link StackingToken} to stack values cumulatively.
     */
    static class CumulativeStackingToken extends StackingToken {

        private CumulativeStackingToken() {}

        @Override
        double getStackedValue(CartesianSeries<?> series, List<CartesianSeries<?>> stack) {
            // The value is always read from the stack's first series, whatever series is passed.
            // An empty stack throws IndexOutOfBoundsException.
            return getCumulativeValue(stack.get(0));
        }

        private double getCumulativeValue(CartesianSeries<?> series) {
            // Series without a baseline fall back to the bar/column accessor. isStackable is what
            // limits which series reach here.
            return series.baseline != null ? StackValueAccessor.BASELINE.getValue(series)
                    : StackValueAccessor.BAR_COLUMN.getValue(series);
        }

        @Override
        NumberRange extendRangeByStack(NumberRange range, List<CartesianSeries<?>> stack, Axis<?, ?> axis) {
            if(!stack.isEmpty()) {
                
                // The first series' handler computes the range for the whole stack, not just for
                // itself.
                range.extend(
                        stack.get(0).stackingHandler.getStackRange(axis, stack));
            }
            
            return range;
        }
        
        @Override
        NumberRange extendRangeByStackBounds(NumberRange range, List<CartesianSeries<?>> stack, Axis<?, ?> axis) {
            if(!stack.isEmpty()) {
                
                range.extend(
                        stack.get(0).stackingHandler.getStackBoundsRange(axis, stack));
            }
            
            return range;
        }

        @Override
        boolean isFirstInStack(CartesianSeries<?> series, List<CartesianSeries<?>> stack) {
            // This is an identity comparison, so an equal but distinct series is not treated as
            // first.
            return series == stack.get(0);
        }

        @Override
        void applyStack(List<CartesianSeries<?>> barStack) {
            if(!barStack.isEmpty()) {
                
                // Only the first handler is asked to apply the cumulative stack, across the whole
                // list.
                barStack.get(0).stackingHandler.applyCumulativeStack(barStack);
            }
        }

        @Override
        String formatStackingError(String name) {
            return String.format("%s cannot be stacked cumulatively.", name);
        }

        @Override
        boolean isStackable(CartesianSeries<?> series) {
            // Membership depends on the series itself, unlike the overlapping token, which accepts
            // every series.
            return series.canStackCumulatively();
        }
    }
}
